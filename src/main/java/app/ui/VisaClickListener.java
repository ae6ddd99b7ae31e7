/*
 * Callback given the tapped row's adapter position, which the implementer maps back to its own
 * list.
 */
package app.ui;

/**
 * Called with the adapter position of the visa row that was tapped.
 */
public interface VisaClickListener {

    void onItemClick(int position);
}

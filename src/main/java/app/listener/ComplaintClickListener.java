/*
 * Callback taking a single string id; the implementer decides what a tap on that id opens.
 */
package app.listener;

/**
 * Called with the id of the complaint (or company) that was tapped.
 */
public interface ComplaintClickListener {

    void onComplaintClick(String id);
}

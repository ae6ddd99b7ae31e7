/*
 * Holds three integer resource identifiers as public constants for other code to use.
 */
package app.resources;

public final class LayoutIds {

   //region Constant Declarations

    public static final int firstResourceId = 0x7f030033;

    public static final int secondResourceId = 0x7f030249;

    public static final int thirdResourceId = 0x7f03031c;

    //endregion
}

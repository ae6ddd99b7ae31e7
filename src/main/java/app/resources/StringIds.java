/*
 * Holds two integer string resource identifiers as public static constants.
 */
package app.resources;

public final class StringIds {

   //region Constant Declarations

    public static final int firstStringId = 0x7f06005c;

    public static final int secondStringId = 0x7f06005d;

    //endregion
}

/*
 * Lists the keys a menu entry can carry in the menuKey field of MenuHome.
 */
package com.telrario.gltrc_role.model;

public enum MenuKey {

    ROLE_CAR,
    LAST_ORDER,
    DOC,
    MY_CARS,
    ALERT,
    CAR_INFO,
    DRIVER_INFO,
    SERVICES,
    VISAS,
    CALL_CENTER,
    CHANGE_DRIVER,
    CHANGE_CAR,
    Talemat,
    load,
    frozenLoad,
    pattrenRequest,
    extraLoad,
    Chat,
    Price,
    Order,
    Container,
    LiveStock,
    LiveStockOrder;

    /**
     * Builds a new array each call holding all 23 constants in declaration order, the same content
     * as values(). A new constant must also be added here, or all() leaves it out. Because each
     * call returns a new array, a caller can change it without affecting other callers.
     */
    public static MenuKey[] all(){
        return new MenuKey[] {
                ROLE_CAR,
                LAST_ORDER,
                DOC,
                MY_CARS,
                ALERT,
                CAR_INFO,
                DRIVER_INFO,
                SERVICES,
                VISAS,
                CALL_CENTER,
                CHANGE_DRIVER,
                CHANGE_CAR,
                Talemat,
                load,
                frozenLoad,
                pattrenRequest,
                extraLoad,
                Chat,
                Price,
                Order,
                Container,
                LiveStock,
                LiveStockOrder
                };
    }

}

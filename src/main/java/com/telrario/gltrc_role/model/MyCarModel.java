/*
 * Car entry holding an id, a queue date and a head number as strings, each filled by a setter.
 */
package com.telrario.gltrc_role.model;

public class MyCarModel {
    private String id;
    /**
     * The queue date is kept as text, so callers must parse it before sorting by date or doing
     * date math.
     */
    private String vehicleQueueDate;

    private String vehicleHeadNumber;

    public String getVehicleHeadNumber() {
        return vehicleHeadNumber;
    }

    public String getVehicleQueueDate() {
        return vehicleQueueDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVehicleHeadNumber(String vehicleHeadNumber) {
        this.vehicleHeadNumber = vehicleHeadNumber;
    }

    public void setVehicleQueueDate(String vehicleQueueDate) {
        this.vehicleQueueDate = vehicleQueueDate;
    }
}

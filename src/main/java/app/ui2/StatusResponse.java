package app.ui2;

import com.google.gson.annotations.SerializedName;

/**
 * Gson maps the JSON keys "status" and "msg", so the field names can change freely.
 */
public class StatusResponse {

   //region Instance Fields

    @SerializedName("status")
    private String status;

    @SerializedName("msg")
    private String message;

    //endregion

   //region Instance Methods

    public String getMessage() { return message; }

    public String getStatus() { return status; }

    //endregion
}

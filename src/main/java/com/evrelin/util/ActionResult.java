/*
 * Generic operation result made of a success flag, a message and a data string, parsed from and
 * serialised to JSON via JSONConvert. A failed parse is printed and leaves the defaults.
 */
package com.evrelin.util;

public class ActionResult extends JSONConvert {
    /**
     * Defaults to false, so an unparsed result reads as failure; Message and Data default to empty
     * strings.
     */
    private boolean Result;
    private String Message = "";
    private String Data = "";

    public ActionResult() {

    }

    public ActionResult(String strPacket) {
        FromJson(strPacket);
    }

    public void setResult(boolean value) {
        Result = value;
    }

    public boolean getResult() {
        return Result;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String value) {
        Message = value;
    }

    public String getData() {
        return Data;
    }

    public void setData(String value) {
        Data = value;
    }

    @Override
    public void FromJson(String jsonPacket) {
        try {
            toJavaBean(this, jsonPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        return toJSON(this).toString();
    }

}

package cn.m4399.operate;

import cn.m4399.operate.support.network.JsonModel;

import org.json.JSONObject;

/**
 * The response JSON as it came; a success whenever JSON came back.
 */
public class JsonResult implements JsonModel {

    private JSONObject json = new JSONObject();

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return json != null;
    }

    public JSONObject getJson() {
        return json;
    }
}

package com.cydelor.engine;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One face part of a material pack, as read from a FacePart / NoFilterPart entry of
 * material_pack.json: {"Type":7, "Img":"rose/eye_l.png", "Points":[28,...], "Color":"#C83050",
 * "Alpha":0.8}. The part is drawn over the box of the listed outline points: its image stretched
 * there, or, for a type without image, the colour filled in the ellipse of that box.
 */
public class FaceEle {
    public int makeUpType;
    /** Image path relative to the folder that holds the pack folders; empty when none. */
    public String scImg;
    /** Outline point indexes (0..76) whose box the part covers. */
    public int[] points;
    public int color;
    /** Blend strength 0..1: the pack intensity times the part's own Alpha. */
    public float intensity;

    public static FaceEle createByJson(String json, float intensity) throws JSONException {
        JSONObject obj = new JSONObject(json);
        FaceEle ele = new FaceEle();
        ele.makeUpType = obj.optInt("Type");
        ele.scImg = obj.optString("Img");
        JSONArray pts = obj.optJSONArray("Points");
        ele.points = new int[pts == null ? 0 : pts.length()];
        for (int i = 0; i < ele.points.length; i++) {
            ele.points[i] = pts.getInt(i);
        }
        ele.color = Color.parseColor(obj.optString("Color", "#000000"));
        ele.intensity = intensity * (float) obj.optDouble("Alpha", 1.0);
        return ele;
    }
}

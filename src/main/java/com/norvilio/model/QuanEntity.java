package com.norvilio.model;

import org.json.JSONObject;

/**
 * One community feed row: the post as the server sent it, and the prefix of its picture paths.
 */
public class QuanEntity {
    public JSONObject jsonContent;
    public String preUserPhotoUri;
}

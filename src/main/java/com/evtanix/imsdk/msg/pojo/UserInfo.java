/*
 * Holds one chat user's identity and profile details and converts them to and from a JSON object
 * string. toObject treats "userId" and "userType" as required and reads the other keys only when
 * present. toJsonStr writes the same key names back, so its output for a user with a set userCid
 * can be read again by toObject. Optional fields stay null when absent and are left out again on
 * output.
 */
package com.evtanix.imsdk.msg.pojo;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

//"userId": "",
//"userName":, "用户名称，支持中英文", ---> 可选
//"userAvatar": "用户头像的URL", --->可选
//"userType": 1-----注册成为客服人员为2 ,否则为0
//"token":"用户身份验证token",----> 可选,网关用户验证
//"jobNum":"工号",---可选
//"email":"邮箱信息", ---可选
//"mobile": "手机号", ---可选
//"webServerToken":"webServerToken",---可选
public class UserInfo implements Serializable {

    /**
     * Read from and written to the JSON key "userId", not "userCid".
     */
    private String userCid; //id

    private String userName; //名称

    private String userAvatar;

    /**
     * Defaults to 0, but toObject replaces it whenever parsing succeeds, since "userType" is
     * required there.
     */
    private int userType = 0;

    private String token; //可选

    private String jobNum; //可选

    private String email; //可选

    private String mobile; //可选

    private String webServerToken; //可选

    public String getUserCid() {
        return userCid;
    }

    public void setUserCid(String userCid) {
        this.userCid = userCid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Avatar, job number, email, mobile and webServerToken have setters only; their values are
     * read back only through toJsonStr.
     */
    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setJobNum(String jobNum) {
        this.jobNum = jobNum;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setWebServerToken(String webServerToken) {
        this.webServerToken = webServerToken;
    }

    /**
     * Returns null for null or empty text, when the text is not a JSON object, and when "userId"
     * or "userType" is missing.
     */
    public static UserInfo toObject(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        UserInfo info = null;
        try {
            JSONObject jObj = new JSONObject(content);
            info = new UserInfo();
            // getString also turns a non-string value into text, so a numeric id such as 42
            // becomes "42".
            info.setUserCid(jObj.getString("userId"));
            if (jObj.has("userName")) {
                info.setUserName(jObj.getString("userName"));
            }
            if (jObj.has("userAvatar")) {
                info.setUserAvatar(jObj.getString("userAvatar"));
            }

            // getInt accepts a number or numeric text, so both 2 and "2" give 2, while text such
            // as "agent" throws.
            info.setUserType(jObj.getInt("userType"));
            if (jObj.has("token")) {
                info.setToken(jObj.getString("token"));
            }

            if (jObj.has("jobNum")) {
                info.setJobNum(jObj.getString("jobNum"));
            }

            if (jObj.has("email")) {
                info.setEmail(jObj.getString("email"));
            }

            if (jObj.has("mobile")) {
                info.setMobile(jObj.getString("mobile"));
            }

            if (jObj.has("webServerToken")) {
                info.setWebServerToken(jObj.getString("webServerToken"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // An exception from an optional field, raised after the required ones were already
            // set, also discards the partly filled object instead of returning it.
            info = null;
        }


        return info;
    }

    public String toJsonStr() {
        // Stays "" if a put throws, so callers get an empty string rather than partial JSON.
        String jsonStr = "";
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("userId", userCid);
            if (userName != null) {
                jObj.put("userName", userName);
            }
            if (userAvatar != null) {
                jObj.put("userAvatar", userAvatar);
            }

            // Written even when it still holds the default 0, unlike the optional string fields,
            // which are written only when non-null.
            jObj.put("userType", userType);

            if (token != null) {
                jObj.put("token", token);
            }

            if (jobNum != null) {
                jObj.put("jobNum", jobNum);
            }

            if (email != null) {
                jObj.put("email", email);
            }


            if (mobile != null) {
                jObj.put("mobile", mobile);
            }


            if (webServerToken != null) {
                jObj.put("webServerToken", webServerToken);
            }

            jsonStr = jObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

}

/*
 * Holds a user-info reply as plain public String fields, which ConversationActivity fills with
 * Gson from the GetUserInfo response. The outer object carries the status pair success/msg and the
 * user record in result. Every value, including flags, counts and prices, is a String, so callers
 * compare text such as "0" or "true" rather than booleans or numbers.
 */
package io.rong.app.model;

public class UserDetail {
    /**
     * The user record; the conversation screen reads only its userType, right after parsing.
     */
    public UserMessage result;
    /**
     * Compared as text against "true", not parsed as a boolean.
     */
    public String success;
    public String msg;

    /**
     * A non-static inner class, so each instance belongs to an enclosing UserDetail object.
     */
    public class UserMessage {
        public String id;
        public String userName;
        public String nickName;
        public String sex;
        public String cityid;
        public String traceSetting;
        public String userTraceNumber;
        /**
         * ConversationActivity runs the friend check when this is "0" and the appointment check
         * for any other value.
         */
        public String userType;
        public String face;
        public String email;
        public String point;
        public String phone;
        public String activity;
        public String account;

        public String fansNumber;
        public String attentionNumber;
        public String jobNumber;
        public String isExpert;
        public String expertFace;
        public String companyId;
        public String profession;

        //专家回答定价
        public String graphicPrice;
        public String phonePrice;
        public String linePrice;
        //专家回答定价

        //过期时间
        public String expireDate;
        //过期时间

        // VIP等级
        public String grade;
        public String isFree;
        // VIP等级
        public String age;//年龄
        public String isComplete;//是否完善信息
        public String weixinId;//微信ID
        public String qqId;//QQ ID
        public String sinaId;//微博ID
        public String signature;//签名
        public String blood;//血型
        public String annualIncome;//年收入
        public String marriage;//婚姻状况
        public String education;//学历
        public String cityName;//城市名字
        public String trueName;//名字
        public String organizationId;//企业Id
        public String birthdate;//生日
        public String experience;//简历
        public String summary;//个性签名
        public String constellation;//星座
        public String gradeName;//等级名称
        public String status;//状态
    }
}

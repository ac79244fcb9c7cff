/*
 * Holds an order reply. UserAppointmentListActivity fills OrderMessage objects from JSON with Gson
 * and then reads their fields to fill its list rows.
 */
package com.example.administrator.community.Bean;

public class OrderVO {
    public String success;
    public String msg;
    public OrderMessage result;

    public static class OrderMessage {
        public String id;
        public String orderNo;
        public String orderName;
        public String orderType;//0：图文语音 1：网络电话 2：线下预约
        public String price;
        public String amount;
        public String status;
        public String orderDate;
        public String beginTime;
        public String endTime;
        public String helpReason;
        public String otherProblems;
        public String orderSource;
        public String eapName;
        public String userId;
        public String userNickName;
        public String userSex;
        public String userFace;
        /**
         * UserAppointmentListActivity shows 已同意 when this is "1" and 已拒绝 when it is "3"; any other
         * value falls back to status.
         */
        public String type;//列表中显示的状态

        public void setType(String type) {
            this.type = type;
        }
    }
}

/* Stand-in for the app's REST server: its in-memory data, seeded from /server/data.json. */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class State {
    public Map<String, User> users = new LinkedHashMap<>();
    public Map<String, Organization> organizations = new LinkedHashMap<>();
    public List<List<String>> friends = new ArrayList<>();
    public Map<String, Article> articles = new LinkedHashMap<>();
    public Map<String, Topic> topics = new LinkedHashMap<>();
    public Map<String, Membership> memberships = new LinkedHashMap<>();
    public List<Place> places = new ArrayList<>();
    public Map<String, Order> orders = new LinkedHashMap<>();
    public Map<String, CouponOrder> couponOrders = new LinkedHashMap<>();
    public Map<String, Bank> banks = new LinkedHashMap<>();
    /** uid -> (topicId -> topicTitle), as sent by SyncGroup. */
    public Map<String, Map<String, String>> groups = new LinkedHashMap<>();
    public List<ChatLog> chatLogs = new ArrayList<>();

    public static class User {
        public String id, userName, password, payPassword, nickName, sex, face, phone, userType, companyId, isFree,
                account, qqId, weixinId, sinaId;
    }

    public static class Organization {
        public String id, name, address;
    }

    public static class Article {
        public String id, title, content, summary, userId, createdDate, isVideo, isShortSententce;
        public List<String> images = new ArrayList<>();
        public List<String> likes = new ArrayList<>();
        public List<String> favorites = new ArrayList<>();
    }

    public static class Topic {
        public String id, title, content, createdDate, tagName, userId, topicFace;
    }

    public static class Membership {
        public String id, userId, topicId;
    }

    public static class Place {
        public String id, searchType, latitude, longitude, face, title, summary;
    }

    public static class Order {
        public String id, orderNo, orderName, orderType, price, amount, status, orderDate, beginTime, endTime,
                helpReason, otherProblems, orderSource, eapName, isEap, address, userId, consultId;
    }

    public static class CouponOrder {
        public String id, userId, amount, remark, orderType, status, orderDate;
    }

    public static class Bank {
        public String alipay = "", bankName = "0", bankAddress = "", bankCardNumber = "", bankCardUserName = "";
    }

    public static class ChatLog {
        public String orderId, beginTime, endTime;
    }
}

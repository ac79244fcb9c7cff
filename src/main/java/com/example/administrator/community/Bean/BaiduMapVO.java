/*
 * Holds a map search response: a success flag and a list of markers, each with coordinates, an
 * image, a title and a summary.
 */
package com.example.administrator.community.Bean;

import java.util.List;

public class BaiduMapVO {
    public String success;
    public List<BaiduMapMessage> result;

    public static class BaiduMapMessage {
        public String id;
        public String searchType;//1：机构 2：活动 4：咨询师 8：用户
        public String latitude;
        public String longitude;
        public String face;
        public String title;
        public String summary;
    }
}

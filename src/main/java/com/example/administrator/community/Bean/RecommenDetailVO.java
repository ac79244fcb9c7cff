/*
 * Holds an article detail reply: its text, author, flags kept as strings, and the article's images
 * as a list of URL holders.
 */
package com.example.administrator.community.Bean;

import java.util.List;

public class RecommenDetailVO {
    public RecommenDetailMessage result;

    public static class RecommenDetailMessage {
        public String title;
        public String content;
        public String summary;
        public String face;
        public String nickName;
        public String userId;
        public String createdDate;
        public String isVideo;
        public String isShortSententce;
        public String isFavorite;
        public String isLike;
        public List<ArticleImage> articleImages;
    }

    public static class ArticleImage {
        public String imagesUrl;
    }
}

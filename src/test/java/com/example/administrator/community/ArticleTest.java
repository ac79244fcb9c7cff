/*
 * Robolectric tests of the article detail screen against the test server. They cover the text
 * fields, the auto-advancing image banner and the full-screen image pager, the font slider and
 * video articles. They also cover the like, favourite, share and author-avatar actions, with and
 * without a login. open builds the screen for an article id and waits for its title. Helpers read
 * text, find the current page of a ViewPager by its left offset and map drawables back to resource
 * ids, and server state is read directly to check what each action stored.
 */
package com.example.administrator.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.administrator.community.photo.ImagePagerActivity;
import com.umeng.socialize.ShareAction;

import io.rong.app.ui.activity.LoginActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Reading an article (RecommendDetailActivity). */
public class ArticleTest extends ServerCase {

    /**
     * ShareAction keeps the last opened share in a static field; clearing it after each test keeps
     * later assertNull checks meaningful.
     */
    @After
    public void resetShare() {
        ShareAction.lastOpened = null;
    }

    @Test
    public void readsArticleWithCyclingImagesAndFontBar() throws Exception {
        ActivityController<RecommendDetailActivity> screen = open("1");
        RecommendDetailActivity a = screen.get();
        assertEquals("如何缓解焦虑", text(a, R.id.title));
        assertEquals("张三", text(a, R.id.author_text));
        assertEquals("2026-11-01 10:00:00", text(a, R.id.date_text));
        assertEquals(server.state().articles.get("1").content, text(a, R.id.content));
        // Article 1 has images, so the banner area is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.root_layout).getVisibility());

        ViewPager banner = (ViewPager) a.findViewById(R.id.ad_view);
        // After three seconds of main-looper time the banner has moved one page, from 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(1, banner.getCurrentItem());
        // Clicking the page at position 1 opens the image pager at that index with every banner
        // URL.
        page(banner, 1).performClick();
        Intent pager = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), name(pager));
        // Image paths are stored relative and prefixed with the server's base URL.
        assertEquals(Arrays.asList(server.url() + "upload/a1.png", server.url() + "upload/a2.png"),
                pager.getStringArrayListExtra("image_urls"));
        assertEquals(1, pager.getIntExtra("image_index", -1));
        // The pager screen's layout is a ViewPager followed by a counter text.
        ViewGroup shown = (ViewGroup) root(Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get());
        ViewPager pages = (ViewPager) shown.getChildAt(0);
        assertEquals(1, pages.getCurrentItem());
        // The counter is one-based: index 1 of two images reads 2/2.
        assertEquals("2/2", ((TextView) shown.getChildAt(1)).getText().toString());
        // Images load asynchronously, so the test waits for the drawable instead of checking at
        // once.
        waitFor(() -> ((ImageView) page(pages, 1)).getDrawable() != null);

        SeekBar font = (SeekBar) a.findViewById(R.id.font_seek_bar);
        TextView content = (TextView) a.findViewById(R.id.content);
        float sp = a.getResources().getDisplayMetrics().scaledDensity;
        // Progress 10 gives 8sp and 40 gives 20sp; both points fit size = progress × 0.4 + 4.
        font.setProgress(10);
        // getTextSize is in pixels, hence the scaledDensity factor.
        assertEquals(8 * sp, content.getTextSize(), 0.01);
        font.setProgress(40);
        assertEquals(20 * sp, content.getTextSize(), 0.01);

        // After pause and stop, nine more seconds leave the banner on page 1, so its timer stops
        // with the screen.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
        assertEquals(1, banner.getCurrentItem());
    }

    @Test
    public void videoOpensItsPageAndAnonymousArticleHasNoBanner() throws Exception {
        // Article 3 is a video: the video area is shown and the image banner hidden.
        RecommendDetailActivity a = open("3").get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.root_layout).getVisibility());
        assertEquals("王医生讲解睡眠与情绪的关系", text(a, R.id.content));
        a.findViewById(R.id.video_layout).performClick();
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), name(video));
        // WebViewActivity's layout is a single WebView, and the shadow records the URL it was
        // asked to load.
        WebView web = (WebView) root(Robolectric.buildActivity(WebViewActivity.class, video).setup().get());
        assertEquals("https://video.example.com/3.mp4", shadowOf(web).getLastLoadedUrl());

        // Article 2 shows the anonymous-author label and hides the banner.
        RecommendDetailActivity plain = open("2").get();
        assertEquals("匿名", text(plain, R.id.author_text));
        assertEquals(View.GONE, plain.findViewById(R.id.root_layout).getVisibility());
    }

    @Test
    public void loggedOutLikeFavouriteAndShareGoToLogin() throws Exception {
        RecommendDetailActivity a = open("1").get();
        // While logged out, like, favourite and share each send the user to the login screen.
        for (int id : new int[] {R.id.iv_like, R.id.collection, R.id.share}) {
            a.findViewById(id).performClick();
            assertEquals(LoginActivity.class.getName(), name(shadowOf(a).getNextStartedActivity()));
        }
        // Share never got as far as opening a share action.
        assertNull(ShareAction.lastOpened);
    }

    @Test
    public void likeIsStoredAndSecondLikeIsRefused() throws Exception {
        loginAs("2", "0");
        final ImageView like = (ImageView) open("1").get().findViewById(R.id.iv_like);
        // Before liking, the icon is the plain praise drawable.
        assertEquals(R.mipmap.icon_praise_big, resId(like.getDrawable()));
        like.performClick();
        // The icon change follows a server round trip, hence the wait.
        waitFor(() -> resId(like.getDrawable()) == R.mipmap.icon_praise_big_orange);
        like.performClick();
        // A second like on the same screen is refused with a toast.
        waitForToast("你已点赞过...");

        // Clears recorded toasts before the second screen is checked.
        ShadowToast.reset();
        ImageView liked = (ImageView) open("1").get().findViewById(R.id.iv_like);
        // A newly opened screen shows the liked state from the server.
        assertEquals(R.mipmap.icon_praise_big_orange, resId(liked.getDrawable()));
        liked.performClick();
        waitForToast("你已点赞过...");
        // Only one like is stored, by user 2, despite three clicks.
        assertEquals(Arrays.asList("2"), server.state().articles.get("1").likes);
    }

    @Test
    public void favouriteRoundTripFollowsTheServer() throws Exception {
        loginAs("1", "0");
        // A reference to the server's list itself, so the later asserts see its changes.
        List<String> stored = server.state().articles.get("1").favorites;
        final RecommendDetailActivity a = open("1").get();
        assertEquals("收藏", text(a, R.id.tv_collection));
        a.findViewById(R.id.collection).performClick();
        // The label flips after the server round trip, and the drawable switches to the active
        // icon.
        waitFor(() -> "取消收藏".equals(text(a, R.id.tv_collection)));
        assertEquals(R.mipmap.icon_love_active, resId(((TextView) a.findViewById(R.id.tv_collection)).getCompoundDrawables()[0]));
        assertEquals(Arrays.asList("1"), stored);

        // A second screen, b, on the same article starts favourited and removes the favourite.
        final RecommendDetailActivity b = open("1").get();
        assertEquals("取消收藏", text(b, R.id.tv_collection));
        b.findViewById(R.id.collection).performClick();
        waitFor(() -> "收藏".equals(text(b, R.id.tv_collection)));
        assertTrue(stored.isEmpty());

        // Screen a still shows the old state; the server rejects its removal with a toast, and a
        // keeps its label and stays clickable.
        a.findViewById(R.id.collection).performClick();
        waitForToast("你还没有收藏该文章");
        assertEquals("取消收藏", text(a, R.id.tv_collection));
        assertTrue(a.findViewById(R.id.collection).isEnabled());
        // A fresh screen confirms the server's state.
        assertEquals("收藏", text(open("1").get(), R.id.tv_collection));
    }

    @Test
    public void shareHandsArticleToUmengAndShowsItsAnswer() throws Exception {
        loginAs("1", "0");
        // Article 99 is unknown, so nothing loads.
        Activity missing = Robolectric.buildActivity(RecommendDetailActivity.class, new Intent().putExtra("id", "99")).setup().get();
        settle(); // no such article
        missing.findViewById(R.id.share).performClick();
        missing.findViewById(R.id.author_avatar_image).performClick();
        // Neither share nor the avatar reacts without loaded data.
        assertNull(ShareAction.lastOpened);
        open("1").get().findViewById(R.id.share).performClick();
        ShareAction s = ShareAction.lastOpened;
        assertEquals("如何缓解焦虑", s.getTitle());
        assertEquals(server.state().articles.get("1").content, s.getText());
        // The target URL carries the article id and a type value.
        assertEquals("http://api.share-host.example/share.html?id=1&type=1", s.getTargetUrl());
        assertEquals(server.url() + "upload/a1.png", s.getMedia().getUrl());
        // The share callback's cancel result is shown as a toast naming the platform.
        waitForToast("WEIXIN 分享取消了");

        open("3").get().findViewById(R.id.share).performClick();
        assertEquals("王医生讲解睡眠与情绪的关系", ShareAction.lastOpened.getText());
        // Article 3 shares its content text with the app launcher icon as media.
        assertEquals(R.mipmap.ic_launcher, ShareAction.lastOpened.getMedia().getResId());
    }

    @Test
    public void authorAvatarOpensTheProfileForItsType() throws Exception {
        // Article 1's author opens the user profile; article 3's author opens the counsellor
        // profile with isFree set to the string true; article 4's author gets a toast and no
        // screen.
        Intent user = avatar("1");
        assertEquals(UserInformationActivity.class.getName(), name(user));
        assertEquals("1", user.getStringExtra("id"));
        Intent counsellor = avatar("3");
        assertEquals(ConsultingInformationActivity.class.getName(), name(counsellor));
        assertEquals("3", counsellor.getStringExtra("id"));
        assertEquals("true", counsellor.getStringExtra("isFree"));
        assertNull(avatar("4"));
        assertEquals("你是机构管理员...", ShadowToast.getTextOfLatestToast());
    }

    /** The screen the author's avatar opens, or null after a toast. */
    private Intent avatar(String articleId) throws Exception {
        final RecommendDetailActivity a = open(articleId).get();
        ShadowToast.reset();
        a.findViewById(R.id.author_avatar_image).performClick();
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent once a screen starts; a toast ends
        // the wait with null.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null || ShadowToast.getLatestToast() != null);
        return next[0];
    }

    private ActivityController<RecommendDetailActivity> open(String id) throws Exception {
        // imageUrl is a relative path built from the id, for example upload/v1.png for id 1.
        Intent intent = new Intent().putExtra("id", id).putExtra("imageUrl", "upload/v" + id + ".png");
        final ActivityController<RecommendDetailActivity> screen =
                Robolectric.buildActivity(RecommendDetailActivity.class, intent).setup();
        // A non-empty title means the article answer has been applied.
        waitFor(() -> text(screen.get(), R.id.title).length() > 0);
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static View root(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page's left edge equals position × pager width; the width check skips matching
            // before layout, when every page sits at 0 and any child would match position 0.
            if (pager.getWidth() > 0 && pager.getChildAt(i).getLeft() == position * pager.getWidth()) return pager.getChildAt(i);
        }
        // Fails when the wanted page is not among the pager's current children.
        throw new AssertionError("no page " + position);
    }

    private static int resId(Drawable d) {
        // Robolectric records the resource id each drawable was created from, which lets the icon
        // checks compare ids.
        return shadowOf(d).getCreatedFromResId();
    }
}

/*
 * Shows one article, fetched by the id passed in the launching intent, and lets the user favorite,
 * like and share it, open its author's profile and resize its body text. onCreate binds the views
 * and then calls getDataList, whose reply arrives on readHandler; readHandler fills the views and
 * sets the favorite label and like flag from the server state. Taps go through onClick, which
 * posts favorite, like and user-info requests whose replies come back on btnHandler as message
 * codes 1, 2, 3 and 5 and update the same views. The favorite label text and the isGood flag carry
 * the current state between these handlers, and the favorite and like controls are disabled while
 * their request is pending.
 */
package com.example.administrator.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.administrator.community.Bean.RecommenDetailVO;
import com.example.administrator.community.Utils.ImageCycleView;
import com.example.administrator.community.View.RoundImageView;
import com.example.administrator.community.photo.ImagePagerActivity;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import io.rong.app.DemoContext;
import io.rong.app.ui.activity.LoginActivity;
import io.rong.app.ui.widget.LoadingDialog;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.ActivityUtil;
import io.rong.app.utils.RequestToken;
import io.rong.app.utils.RequestTokenMore;
import io.rong.app.utils.XlzxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the avatar, video, like, favorite and share controls, and as
 * the change listener of the font seek bar.
 */
public class RecommendDetailActivity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {

    private TextView titleTextView;
    private TextView contentTextView;
    private TextView collectionTextView;
    private TextView authorTextView;
    private TextView dateTextView;
    private RoundImageView authorImageView;
    private ImageView video_image;
    private ImageCycleView ad_view;
    private RelativeLayout video_layout;
    private RelativeLayout root_layout;
    private RelativeLayout collectionLayout;
    private RelativeLayout shareLayout;
    private ImageView likeImageView;
    private SeekBar font_seek_bar;

    /**
     * Article id from the launching intent's "id" extra; it goes into the detail, favorite, like
     * and share URLs.
     */
    private String id;
    /**
     * Relative path of the detail request, built in getDataList from the id and the login state.
     */
    private String url;
    /**
     * Parsed detail response; it stays null until readHandler receives data, which is why the
     * share and avatar clicks check it first.
     */
    private RecommenDetailVO recommenDetailVO;

    private LoadingDialog dialog;
    /**
     * Absolute image URLs for the carousel. The same list is passed to ImagePagerActivity when an
     * image is tapped, so its order matches the carousel positions.
     */
    private ArrayList<String> urls = new ArrayList<String>();
    /**
     * Whether the current user has liked the article. It is set from the detail response and from
     * the like reply, and while it is true a like tap only shows a toast.
     */
    private boolean isGood = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_detail);

        id = getIntent().getStringExtra("id");
        dialog = new LoadingDialog(this);
        // Views must be bound before getDataList, because its reply handler writes straight into
        // them.
        initView();

        getDataList();
    }

    private void initView() {
        titleTextView = (TextView)findViewById(R.id.title);
        contentTextView = (TextView)findViewById(R.id.content);
        authorTextView = (TextView)findViewById(R.id.author_text);
        dateTextView = (TextView)findViewById(R.id.date_text);
        collectionTextView = (TextView)findViewById(R.id.tv_collection);

        authorImageView = (RoundImageView)findViewById(R.id.author_avatar_image);
        authorImageView.setOnClickListener(this);

        video_image = (ImageView)findViewById(R.id.video_image);

        ad_view = (ImageCycleView)findViewById(R.id.ad_view);
        root_layout = (RelativeLayout)findViewById(R.id.root_layout);

        video_layout = (RelativeLayout)findViewById(R.id.video_layout);
        video_layout.setOnClickListener(this);

        likeImageView = (ImageView)findViewById(R.id.iv_like);
        likeImageView.setOnClickListener(this);

        collectionLayout = (RelativeLayout)findViewById(R.id.collection);
        collectionLayout.setOnClickListener(this);

        shareLayout = (RelativeLayout)findViewById(R.id.share);
        shareLayout.setOnClickListener(this);

        font_seek_bar = (SeekBar)findViewById(R.id.font_seek_bar);
        // 25 is the boundary between the two size formulas in onProgressChanged. It is set before
        // the listener is attached, so no callback fires and the content keeps its layout text
        // size until the bar is moved.
        font_seek_bar.setProgress(25);

        font_seek_bar.setOnSeekBarChangeListener(this);

        findViewById(R.id.back_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final View praiseView = findViewById(R.id.praise_layout);
        final View fontView = findViewById(R.id.font_layout);
        findViewById(R.id.set_font_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between the font bar row and the praise row, so that exactly one of the
                // two is visible after each tap.
                if(fontView.getVisibility() == View.VISIBLE){
                    fontView.setVisibility(View.GONE);
                    praiseView.setVisibility(View.VISIBLE);
                }else{
                    fontView.setVisibility(View.VISIBLE);
                    praiseView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void getDataList() {
        // Without a network only a toast is shown; no request is sent and the loading dialog is
        // not opened.
        if (!ActivityUtil.isNetWorkAvailable(this)) {
            WinToast.toast(this, R.string.network_error_info);
        } else {
            // Logged-in users send their stored USERID as uid, everyone else sends uid=0. For
            // example, id "12" while logged out gives "api/Article/GetArticleInfo/12?uid=0".
            if("true".equals(DemoContext.getInstance().getSharedPreferences().getString("ISLOGIN","false"))){
                url = "api/Article/GetArticleInfo/"+id+"?uid="+ DemoContext.getInstance().getSharedPreferences().getString("USERID","");
            }else{
                url = "api/Article/GetArticleInfo/"+id+"?uid=0";
            }
            if (dialog != null) {
                dialog.show();
            }
            // readHandler is handed over by constructing RequestToken before the static getResult
            // call; readHandler handles the reply under message code 1.
            new RequestToken(readHandler);
            RequestToken.getResult(url, this, dialog);
        }
    }

    private Handler readHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String result = (String) msg.obj;
                    Gson gson = new Gson();
                    // The whole JSON body maps onto RecommenDetailVO; the views are updated only
                    // when its result object is present.
                    recommenDetailVO = gson.fromJson(result, RecommenDetailVO.class);
                    if (recommenDetailVO.result != null) {
                        ImageLoader.getInstance().displayImage(recommenDetailVO.result.face, authorImageView);
                        titleTextView.setText("" + recommenDetailVO.result.title);
                        if (recommenDetailVO.result.nickName != null) {
                            authorTextView.setText("" + recommenDetailVO.result.nickName);
                        } else {
                            authorTextView.setText("匿名");
                        }

                        dateTextView.setText("" + recommenDetailVO.result.createdDate);
                        // For a video, the carousel is hidden and the cover image comes from the
                        // intent's "imageUrl" extra prefixed with HTTP_IMAGE_URL. The body shows
                        // the summary, because content holds the address opened when video_layout
                        // is tapped.
                        if (recommenDetailVO.result.isVideo.equals("true")) {
                            video_layout.setVisibility(View.VISIBLE);
                            root_layout.setVisibility(View.GONE);

                            String videoImageurl = XlzxUtil.HTTP_IMAGE_URL + getIntent().getStringExtra("imageUrl");
                            ImageLoader.getInstance().displayImage(videoImageurl,video_image);
                            contentTextView.setText(""+recommenDetailVO.result.summary);
                        }else if(recommenDetailVO.result.isShortSententce.equals("true")){

                        }else{
                            // For a plain article the body shows content, and the carousel is
                            // shown only when the article has at least one image.
                            video_layout.setVisibility(View.GONE);
                            contentTextView.setText(""+recommenDetailVO.result.content);

                            if (recommenDetailVO.result.articleImages.size() == 0) {
                                root_layout.setVisibility(View.GONE);
                            } else {
                                root_layout.setVisibility(View.VISIBLE);
                                for (int i = 0; i < recommenDetailVO.result.articleImages.size(); i++) {
                                    // With exactly one image the carousel's cycling is stopped;
                                    // with two or more it is left running.
                                    if (recommenDetailVO.result.articleImages.size() == 1) {
                                        ad_view.stopImageCycle();
                                    }
                                    // The first three characters of each stored image path are
                                    // dropped before HTTP_IMAGE_URL is prefixed; a path shorter
                                    // than three characters would throw here.
                                    urls.add(XlzxUtil.HTTP_IMAGE_URL + recommenDetailVO.result.articleImages.get(i).imagesUrl.substring(3));
                                }

                                ad_view.setImageResources(urls, new ImageCycleView.ImageCycleViewListener() {
                                    @Override
                                    public void onImageClick(int position, View imageView) {
                                        Intent intent = new Intent(RecommendDetailActivity.this, ImagePagerActivity.class);
                                        intent.putExtra("image_urls", urls);
                                        intent.putExtra("image_index", position);
                                        startActivity(intent);
                                    }
                                },1);
                            }
                        }

                        // isFavorite "1" shows the active heart and the cancel label "取消收藏",
                        // otherwise the plain heart and "收藏". onClick reads this label to choose
                        // between delete and add, so these strings must match the ones there and
                        // in btnHandler.
                        if (recommenDetailVO.result.isFavorite.equals("1")) {
                            Drawable img_off = getResources().getDrawable(R.mipmap.icon_love_active);
                            // setCompoundDrawables draws the drawable within its own bounds, so
                            // the bounds are set first; without them the icon would have zero
                            // size.
                            img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getIntrinsicHeight());
                            collectionTextView.setCompoundDrawables(img_off, null, null, null);
                            collectionTextView.setText("取消收藏");
                            collectionTextView.setTextColor(getResources().getColor(R.color.wire));
                        } else {
                            Drawable img_off = getResources().getDrawable(R.mipmap.icon_love);
                            img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getIntrinsicHeight());
                            collectionTextView.setCompoundDrawables(img_off, null, null, null);
                            collectionTextView.setText("收藏");
                            collectionTextView.setTextColor(getResources().getColor(R.color.NavbarFont));
                        }

                        // isLike "1" marks the article as already liked for this user and shows
                        // the orange praise icon.
                        if(recommenDetailVO.result.isLike.equals("1")){
                            isGood = true;
                            likeImageView.setImageResource(R.mipmap.icon_praise_big_orange);
                        }else{
                            isGood = false;
                            likeImageView.setImageResource(R.mipmap.icon_praise_big);
                        }
                    }

                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // The carousel cycles only between onResume and onStop, so it does not keep advancing
        // while the screen is hidden.
        ad_view.startImageCycle();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ad_view.stopImageCycle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so that the loading dialog is not left attached to the window of a destroyed
        // activity.
        if (dialog != null){
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collection:
                // Disabled to block repeated taps until btnHandler case 2 or 3 re-enables it; it
                // is re-enabled at once when the user is not logged in.
                collectionLayout.setEnabled(false);
                if ("true".equals(DemoContext.getInstance().getSharedPreferences().getString("ISLOGIN", "false"))) {
                    // The current label, not a separate flag, decides the action: the cancel label
                    // deletes the favorite and the plain label adds it.
                    if (collectionTextView.getText().toString().equals("取消收藏")) {
                        getDelete();
                    } else if (collectionTextView.getText().toString().equals("收藏")) {
                        getAdd();
                    }
                } else {
                    collectionLayout.setEnabled(true);
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.share:
                if ("true".equals(DemoContext.getInstance().getSharedPreferences().getString("ISLOGIN", "false"))) {
                    // Sharing needs the loaded article for its title, text and image, so the tap
                    // is ignored until readHandler has filled recommenDetailVO.
                    if (recommenDetailVO == null || recommenDetailVO.result == null) {
                        break;//文章还没有取到
                    }
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage("分享中...");
                    // Hands the progress dialog to the share SDK's Config before the share panel
                    // is opened.
                    Config.dialog = dialog;
                    SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]
                            {
                                    SHARE_MEDIA.WEIXIN,
                                    SHARE_MEDIA.WEIXIN_CIRCLE,
                                    SHARE_MEDIA.SINA,
                                    SHARE_MEDIA.QQ,
                                    SHARE_MEDIA.QZONE,
                            };
                    // Short sentences always use the launcher icon. Other articles use their first
                    // image, with the same path trimming as the carousel, or the launcher icon
                    // when they have no images; the video and non-video branches choose the same
                    // way.
                    UMImage urlImage = null;
                    if(recommenDetailVO.result.isShortSententce.equals("true")){
                        urlImage = new UMImage(this, R.mipmap.ic_launcher);
                    }else{
                        if (recommenDetailVO.result.isVideo.equals("true")) {
                            if (recommenDetailVO.result.articleImages.size() > 0) {
                                urlImage = new UMImage(this, XlzxUtil.HTTP_IMAGE_URL + recommenDetailVO.result.articleImages.get(0).imagesUrl.substring(3));
                            } else {
                                urlImage = new UMImage(this, R.mipmap.ic_launcher);
                            }
                        } else {
                            if (recommenDetailVO.result.articleImages.size() > 0) {
                                urlImage = new UMImage(this, XlzxUtil.HTTP_IMAGE_URL + recommenDetailVO.result.articleImages.get(0).imagesUrl.substring(3));
                            } else {
                                urlImage = new UMImage(this, R.mipmap.ic_launcher);
                            }
                        }
                    }

                    // The share text follows the article kind: title for short sentences, summary
                    // for videos, full content otherwise.
                    String shareText = "";
                    if(recommenDetailVO.result.isShortSententce.equals("true")){
                        shareText = recommenDetailVO.result.title;
                    }else{
                        if(recommenDetailVO.result.isVideo.equals("true")){
                            shareText = recommenDetailVO.result.summary;
                        }else{
                            shareText = recommenDetailVO.result.content;
                        }
                    }

                    // This local url shadows the request-path field and points to the public share
                    // page for this article id, with type=1.
                    String url = "http://api.share-host.example/share.html?id="+id+"&type=1";
                    new ShareAction(this)
                        .setDisplayList(displaylist)
                        .withTitle(recommenDetailVO.result.title)
                        .withText(shareText)
                        .withTargetUrl(url)
                        .withMedia(urlImage)
                        .setListenerList(umShareListener, umShareListener)
                        .open();
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.author_avatar_image:
                // The author's userId is only known once the article is loaded, so earlier taps do
                // nothing.
                if (recommenDetailVO == null || recommenDetailVO.result == null) {
                    break;//文章还没有取到
                }
                new RequestTokenMore(btnHandler);
                // Code 5 is the value btnHandler's switch uses to route the returned user profile.
                RequestTokenMore.getResult("api/Users/GetUserInfo/"+recommenDetailVO.result.userId,this,null,5);
                break;
            case R.id.video_layout:
                Intent intent = new Intent(this, WebViewActivity.class);
                // For video articles, content holds the address loaded by WebViewActivity.
                intent.putExtra("loadUrl", recommenDetailVO.result.content);
                startActivity(intent);
                break;
            case R.id.iv_like:
                // Disabled until btnHandler case 1 handles the reply; it is re-enabled at once
                // when the article is already liked or the user is not logged in.
                likeImageView.setEnabled(false);
                if ("true".equals(DemoContext.getInstance().getSharedPreferences().getString("ISLOGIN", "false"))) {
                    if(isGood){
                        WinToast.toast(this,"你已点赞过...");
                        likeImageView.setEnabled(true);
                    }else{
                        new RequestTokenMore(btnHandler);
                        Map<String, String> map = new HashMap();
                        map.put("articleId", id);
                        map.put("userId", DemoContext.getInstance().getSharedPreferences().getString("USERID", ""));
                        // Code 1 directs the like reply to the first case of btnHandler.
                        RequestTokenMore.postResult("api/Article/AddArticleLike", RecommendDetailActivity.this, null, map, 1);
                    }
                } else {
                    likeImageView.setEnabled(true);
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
        }
    }

    private Handler btnHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String result = (String) msg.obj;
                    try {
                        JSONObject json = new JSONObject(result);
                        // A reply with success "true" marks the article liked and shows the orange
                        // icon, and any other value clears the flag. Either way the button is
                        // enabled again; a reply that fails to parse also re-enables it but leaves
                        // isGood unchanged.
                        if(json.getString("success").equals("true")){
                            isGood = true;
                            likeImageView.setEnabled(true);
                            likeImageView.setImageResource(R.mipmap.icon_praise_big_orange);
                        }else{
                            isGood = false;
                            likeImageView.setEnabled(true);
                            likeImageView.setImageResource(R.mipmap.icon_praise_big);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        likeImageView.setEnabled(true);
                    }
                    break;
                case 2:
                    String result2 = (String) msg.obj;
                    // Re-enabled before parsing, so even an unparsable reply frees the control. On
                    // success the label flips to the cancel label, otherwise the server's msg is
                    // shown as a toast.
                    collectionLayout.setEnabled(true);
                    try {
                        JSONObject jb = new JSONObject(result2);
                        if (jb.getString("success").equals("true")) {
                            Drawable img_off = getResources().getDrawable(R.mipmap.icon_love_active);
                            img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getIntrinsicHeight());
                            collectionTextView.setCompoundDrawables(img_off, null, null, null);
                            collectionTextView.setText("取消收藏");
                            collectionTextView.setTextColor(getResources().getColor(R.color.wire));
                        } else {
                            WinToast.toast(RecommendDetailActivity.this, jb.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    String result3 = (String) msg.obj;
                    // Mirror of the add case: success restores the plain heart and "收藏" label that
                    // onClick reads as "add next time".
                    collectionLayout.setEnabled(true);
                    try {
                        JSONObject jb = new JSONObject(result3);
                        if (jb.getString("success").equals("true")) {
                            Drawable img_off = getResources().getDrawable(R.mipmap.icon_love);
                            img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getIntrinsicHeight());
                            collectionTextView.setCompoundDrawables(img_off, null, null, null);
                            collectionTextView.setText("收藏");
                            collectionTextView.setTextColor(getResources().getColor(R.color.NavbarFont));
                        } else {
                            WinToast.toast(RecommendDetailActivity.this, jb.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    String userResult = (String) msg.obj;
                    try {
                        // Routes by the author's userType: "0" opens UserInformationActivity, "1"
                        // opens ConsultingInformationActivity together with its isFree value, any
                        // other non-empty value only shows a toast, and an empty value opens the
                        // login screen.
                        JSONObject jb = new JSONObject(userResult).getJSONObject("result");
                        String userType = jb.getString("userType");
                        // This local id is the author's id and shadows the article id field inside
                        // this case.
                        String id = jb.getString("id");
                        if (!userType.isEmpty()) {
                            if (userType.equals("0")) {
                                startActivity(new Intent(RecommendDetailActivity.this, UserInformationActivity.class).putExtra("id", id));
                            } else if (userType.equals("1")) {
                                String isFree = jb.getString("isFree");
                                startActivity(new Intent(RecommendDetailActivity.this, ConsultingInformationActivity.class).putExtra("id", id).putExtra("isFree", isFree));
                            } else {
                                WinToast.toast(RecommendDetailActivity.this, "你是机构管理员...");
                            }
                        } else {
                            startActivity(new Intent(RecommendDetailActivity.this, LoginActivity.class));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.i("","" + progress);
        // setTextSize takes scaled pixels, and both formulas use integer division. Progress 0
        // gives 6, 24 gives 24/4+6 = 12, 25 gives 13 and 35 gives (35-25)/2+13 = 18, so the size
        // grows twice as fast per step above 25 as below it.
        if(progress < 25){
            contentTextView.setTextSize((progress/4) + 6);
        }else{
            contentTextView.setTextSize(((progress - 25)/2) + 13);
        }
    }

    /**
     * Required by SeekBar.OnSeekBarChangeListener; touch start and end need no handling because
     * the size is applied on every progress change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * 添加收藏
     */
    private void getAdd() {
        // Adds the favorite by posting articleId and userId as a form map; code 2 directs the
        // reply to btnHandler's add case.
        new RequestTokenMore(btnHandler);
        Map<String, String> map = new HashMap();
        map.put("articleId", id);
        map.put("userId", DemoContext.getInstance().getSharedPreferences().getString("USERID", ""));
        RequestTokenMore.postResult("api/Article/AddArticleFavorite", RecommendDetailActivity.this, null, map, 2);
    }

    /**
     * 取消收藏
     */
    private void getDelete() {
        // Removes the favorite with the article id and user id carried in the URL and no body map;
        // code 3 directs the reply to btnHandler's delete case.
        new RequestTokenMore(btnHandler);
        RequestTokenMore.postResult("api/Users/DelArticleFavorite/" + id + "?uid=" + DemoContext.getInstance().getSharedPreferences().getString("USERID", ""), RecommendDetailActivity.this, null, null, 3);
    }


    /**
     * Reports the share outcome for the chosen platform as a short toast naming it: success,
     * failure or cancellation.
     */
    UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(RecommendDetailActivity.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(RecommendDetailActivity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(RecommendDetailActivity.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };
}

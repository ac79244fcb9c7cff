/*
 * Shows nearby organisations, activities, information items and users as markers on a Baidu map
 * around a chosen centre point. onCreate wires the map, a one-second location client and the
 * filter panels; getData posts the current centre, search radius and category bitmask to the
 * server, and getJson turns the reply into markers whose zIndex carries each item's numeric id.
 * onMarkerClick matches a tapped marker's zIndex back to baiduMapMessages and shows a popup that
 * opens the matching detail screen. The centre, radius, bitmask and per-category flags live in
 * fields that are also saved through the shared SharedPreferences editor, so they survive between
 * visits.
 */
package com.example.administrator.community;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.example.administrator.community.Bean.BaiduMapVO;
import com.example.administrator.community.Utils.Utils;
import com.example.administrator.community.View.MySeekBar;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import io.rong.app.DemoContext;
import io.rong.app.ui.widget.WinToast;
import io.rong.app.utils.XlzxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is the click listener for the six filter buttons bound in initView. It is also the
 * marker-click listener that onCreate registers on the map.
 */
public class ArroundActivity extends Activity implements View.OnClickListener, BaiduMap.OnMarkerClickListener {

    // 定位相关
    LocationClient mLocClient;
    /**
     * mMapView is set to null in onDestroy. The location listener checks for that and ignores
     * fixes that arrive after the view is gone.
     */
    MapView mMapView;
    /**
     * mBaiduMap is taken from mMapView in onCreate. Every marker, info window and location-dot
     * update goes through it.
     */
    BaiduMap mBaiduMap;
    /**
     * Each flag is true when its category is switched off, meaning its bit has been subtracted
     * from type. isSelect covers bit 1, isSelect2 bit 2, isSelect3 bit 4 and isSelect4 bit 8. All
     * four are read from preferences when the activity is constructed, so the buttons open in
     * their last saved state.
     */
    private boolean isSelect = DemoContext.getInstance().getSharedPreferences().getBoolean("isSelect", false);
    private boolean isSelect2 = DemoContext.getInstance().getSharedPreferences().getBoolean("isSelect2", false);
    private boolean isSelect3 = DemoContext.getInstance().getSharedPreferences().getBoolean("isSelect3", false);
    private boolean isSelect4 = DemoContext.getInstance().getSharedPreferences().getBoolean("isSelect4", false);
    // 标记的集合
    private List<Marker> markerList = new ArrayList<Marker>();
    /**
     * baiduMapVOs holds the most recently parsed server reply; getJson overwrites it on every
     * response.
     */
    private BaiduMapVO baiduMapVO, baiduMapVOs;
    // 自定义独特标识位图
    private BitmapDescriptor bd;
    /**
     * baiduMapMessages holds the items from the last successful reply. onMarkerClick and the
     * popup's click handler look items up here by id and by index, so it must stay in step with
     * the markers currently drawn.
     */
    private List<BaiduMapVO.BaiduMapMessage> baiduMapMessages = new ArrayList<>();
    /**
     * mInfoWindow holds the most recently shown popup; each marker tap replaces it with a new one.
     */
    private InfoWindow mInfoWindow;
    private RequestQueue mQueue;
    private StringRequest stringRequest;
    /**
     * latLngother is scratch space reused for every marker. It holds the item's raw latitude and
     * longitude before conversion.
     */
    private LatLng latLngother;
    /**
     * converter is a single shared converter. Each use sets the source type and the coordinate
     * again right before convert(), so results from earlier markers never leak into the next one.
     */
    private CoordinateConverter converter = new CoordinateConverter();
    private TextView type_no;
    private TextView type_yes;
    private TextView type_zxsorg;
    private TextView type_zxs;
    private TextView type_user;
    /**
     * mySeekBar is the radius selector. Its progress steps 0, 25, 50, 75 and 100 map to 2000
     * through 10000 in the listener set up in initView.
     */
    private MySeekBar mySeekBar;
    private TextView type_activity;
    /*
        1,//咨询机构；
        2,//活动；
        4,//资讯；
        8,//个人用户;
        15 = 1 + 2 + 4 + 8 //缺省值
    */
    private int type = DemoContext.getInstance().getSharedPreferences().getInt("type", 15);
    // 定位距离
    private int distance = DemoContext.getInstance().getSharedPreferences().getInt("distance", 6000);


    /**
     * lon and lat start from the last saved LONGITUDE/LATITUDE values and stay empty strings until
     * something supplies a position. getData refuses to send a request while either one is empty.
     * onMapStatusChangeFinish overwrites both with the map centre as decimal strings.
     */
    private String lon = DemoContext.getInstance().getSharedPreferences().getString("LONGITUDE", "");
    private String lat = DemoContext.getInstance().getSharedPreferences().getString("LATITUDE", "");

    /**
     * gson is a single Gson instance reused for every response parse.
     */
    private Gson gson = new Gson();

    /**
     * 定位SDK监听函数
     */
    public MyLocationListenner myListener = new MyLocationListenner();

    /**
     * mCurrentMode is NORMAL, so the map does not follow or rotate with the device; it only draws
     * the location dot.
     */
    private MyLocationConfiguration.LocationMode mCurrentMode;
    /**
     * isFirstLoc is cleared on the first location fix, so the camera jumps to the user only once.
     * Later fixes move just the dot.
     */
    private boolean isFirstLoc = true; // 是否首次定位
    float x1 = 0.0F;
    float x2 = 0.0F;
    float y1 = 0.0F;
    float y2 = 0.0F;

    /**
     * onCreate sets up in a fixed order. The layout comes first so views can be found, then the
     * request queue, before getData uses it. The map is set up before any listener that touches
     * mBaiduMap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arround);
        // mQueue must exist before the getData call further down, because getData adds its request
        // to this queue.
        mQueue = Volley.newRequestQueue(this);
        // initView runs after setContentView because it looks up the filter buttons and seek bar
        // in the inflated layout.
        initView();
        // 地图初始化
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // 普通地图
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        // The true argument enables direction on the location dot, and the null marker keeps the
        // SDK's default icon.
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                mCurrentMode, true, null));
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 定位初始化
        mLocClient = new LocationClient(this);
        // Registering the listener before start() ensures the very first fix is delivered to it.
        mLocClient.registerLocationListener(myListener);
        // The client asks for bd09ll coordinates, the same system the map uses, so the user's own
        // position needs no conversion. A scan span of 1000 ms asks for a new fix about every
        // second.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
        // This first fetch uses the saved lon/lat. With nothing saved yet, it only shows the
        // "locating" toast, and data arrives later once the map settles on a centre.
        getData();
        mBaiduMap.setOnMarkerClickListener(this);
        // The range and type panels are exclusive: opening one hides the other. Tapping the header
        // of a panel that is already open leaves it open.
        final View rangeView = findViewById(R.id.range_layout);
        final View typeView = findViewById(R.id.type_layout);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.range_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rangeView.getVisibility() == View.GONE) {
                    rangeView.setVisibility(View.VISIBLE);
                    typeView.setVisibility(View.GONE);
                }
            }
        });
        findViewById(R.id.type_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (typeView.getVisibility() == View.GONE) {
                    typeView.setVisibility(View.VISIBLE);
                    rangeView.setVisibility(View.GONE);
                }
            }
        });
        // The settings button toggles the whole settings panel. The cancel and confirm buttons in
        // onClick also hide it.
        final View settingView = findViewById(R.id.setting_layout);
        findViewById(R.id.setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settingView.getVisibility() == View.GONE) {
                    settingView.setVisibility(View.VISIBLE);
                } else {
                    settingView.setVisibility(View.GONE);
                }
            }
        });
        // 地图状态改变，按新的中心点重新获取数据
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // The new search centre is the map's centre after a pan, zoom or animation, not
                // the device position. The first-fix camera animation in the location listener
                // also ends here and triggers the first real fetch.
                LatLng latLng1 = mapStatus.target;
                lon = latLng1.longitude + "";
                lat = latLng1.latitude + "";
                System.out.println("经度1：" + lon + "纬度1:" + lat);
                // Utils.isFastDoubleClick throttles refetches during quick successive map moves.
                // When a fetch is skipped, lon/lat are still updated, so the next getData uses the
                // newest centre.
                if (!Utils.isFastDoubleClick())
                    getData();
            }
        });
    }

    /**
     * initView binds the filter buttons to this activity's onClick and styles each from its saved
     * flag. A flag of false (category included) gets the solid white style; true (excluded) gets
     * the dashed style with map_word text.
     */
    private void initView() {
        type_zxsorg = (TextView) findViewById(R.id.type_zxsorg);
        type_zxsorg.setOnClickListener(this);
        type_activity = (TextView) findViewById(R.id.type_activity);
        type_activity.setOnClickListener(this);
        type_zxs = (TextView) findViewById(R.id.type_zxs);
        type_zxs.setOnClickListener(this);
        type_user = (TextView) findViewById(R.id.type_user);
        type_user.setOnClickListener(this);
        type_no = (TextView) findViewById(R.id.type_no);
        type_no.setOnClickListener(this);
        type_yes = (TextView) findViewById(R.id.type_yes);
        type_yes.setOnClickListener(this);
        if (!isSelect) {
            type_zxsorg.setBackgroundResource(R.drawable.shape_corner_white1);
            type_zxsorg.setTextColor(getResources().getColor(R.color.white));
        } else {
            type_zxsorg.setBackgroundResource(R.drawable.shape_corner_white1_dash);
            type_zxsorg.setTextColor(getResources().getColor(R.color.map_word));
        }
        if (!isSelect2) {
            type_activity.setBackgroundResource(R.drawable.shape_corner_white1);
            type_activity.setTextColor(getResources().getColor(R.color.white));
        } else {
            type_activity.setBackgroundResource(R.drawable.shape_corner_white1_dash);
            type_activity.setTextColor(getResources().getColor(R.color.map_word));
        }
        if (!isSelect3) {
            type_zxs.setBackgroundResource(R.drawable.shape_corner_white1);
            type_zxs.setTextColor(getResources().getColor(R.color.white));
        } else {
            type_zxs.setBackgroundResource(R.drawable.shape_corner_white1_dash);
            type_zxs.setTextColor(getResources().getColor(R.color.map_word));
        }
        if (!isSelect4) {
            type_user.setBackgroundResource(R.drawable.shape_corner_white1);
            type_user.setTextColor(getResources().getColor(R.color.white));
        } else {
            type_user.setBackgroundResource(R.drawable.shape_corner_white1_dash);
            type_user.setTextColor(getResources().getColor(R.color.map_word));
        }
        // 距离选择
        mySeekBar = (MySeekBar) findViewById(R.id.font_seek_bar);
        // Progress is derived from the saved radius. For example, 6000 / 80 - 25 = 50, 2000 gives
        // 0 and 10000 gives 100, which matches the switch below.
        mySeekBar.setProgress(distance / 80 - 25);
        mySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int seekBarProgress,
                                          boolean fromUser) {
                // Only the exact progress values 0, 25, 50, 75 and 100 change distance; any other
                // value leaves the previous radius in place. The new radius is only sent or saved
                // when getData next runs.
                switch (seekBar.getProgress()) {

                    case 0:
                        distance = 2000;
                        break;
                    case 25:
                        distance = 4000;
                        break;
                    case 50:
                        distance = 6000;
                        break;
                    case 75:
                        distance = 8000;
                        break;
                    case 100:
                        distance = 10000;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Buttons for the four categories toggle their bit in type and save the change at once.
     * Confirm refetches with the new settings, and cancel only closes the panel.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel hides the panel without fetching. Category toggles already made remain in
            // type and in preferences.
            case R.id.type_no:
                findViewById(R.id.setting_layout).setVisibility(View.GONE);
                break;

            case R.id.type_yes:
                // The toast shows the bitmask and radius about to be sent, e.g. "类型14距离6000".
                WinToast.toast(this, "类型" + type + "距离" + distance);
                // bd is non-null only once at least one marker icon has been built. In that case
                // the map, marker list and item list are emptied before the refetch repopulates
                // them.
                if (bd != null) {
                    mBaiduMap.clear();
                    markerList.clear();
                    baiduMapMessages.clear();
                }
                getData();
                findViewById(R.id.setting_layout).setVisibility(View.GONE);
                break;
            // Bit 1 toggle. When currently excluded, it adds 1 back; otherwise it subtracts 1. For
            // example, starting from 15 (all on), tapping gives 14, and tapping again restores 15.
            // The flag and the new type are both written and applied together.
            case R.id.type_zxsorg:
                // 设置状态
                if (isSelect) {
                    type += 1;
                    isSelect = false;
                    edit.putBoolean("isSelect", isSelect).putInt("type", type);
                    edit.apply();
                    type_zxsorg.setBackgroundResource(R.drawable.shape_corner_white1);
                    type_zxsorg.setTextColor(getResources().getColor(R.color.white));
                } else {
                    type -= 1;
                    isSelect = true;
                    edit.putBoolean("isSelect", isSelect).putInt("type", type);
                    edit.apply();
                    type_zxsorg.setBackgroundResource(R.drawable.shape_corner_white1_dash);
                    type_zxsorg.setTextColor(getResources().getColor(R.color.map_word));
                }
                break;
            // Same pattern as the first category but for bit 2: type moves between 15 and 13 when
            // the others are all on.
            case R.id.type_activity:
                if (isSelect2) {
                    type += 2;
                    isSelect2 = false;
                    edit.putBoolean("isSelect2", isSelect2).putInt("type", type);
                    edit.apply();
                    type_activity.setBackgroundResource(R.drawable.shape_corner_white1);
                    type_activity.setTextColor(getResources().getColor(R.color.white));
                } else {
                    type -= 2;
                    isSelect2 = true;
                    edit.putBoolean("isSelect2", isSelect2).putInt("type", type);
                    edit.apply();
                    type_activity.setBackgroundResource(R.drawable.shape_corner_white1_dash);
                    type_activity.setTextColor(getResources().getColor(R.color.map_word));
                }
                break;
            // Same toggle for bit 4, stored under isSelect3.
            case R.id.type_zxs:
                if (isSelect3) {
                    type += 4;
                    isSelect3 = false;
                    edit.putBoolean("isSelect3", isSelect3).putInt("type", type);
                    edit.apply();
                    type_zxs.setBackgroundResource(R.drawable.shape_corner_white1);
                    type_zxs.setTextColor(getResources().getColor(R.color.white));
                } else {
                    type -= 4;
                    isSelect3 = true;
                    edit.putBoolean("isSelect3", isSelect3).putInt("type", type);
                    edit.apply();
                    type_zxs.setBackgroundResource(R.drawable.shape_corner_white1_dash);
                    type_zxs.setTextColor(getResources().getColor(R.color.map_word));
                }
                break;
            // Same toggle for bit 8, stored under isSelect4. With all four toggled off, type
            // reaches 0 and getData sends nothing.
            case R.id.type_user:
                if (isSelect4) {
                    type += 8;
                    isSelect4 = false;
                    edit.putBoolean("isSelect4", isSelect4).putInt("type", type);
                    edit.apply();
                    type_user.setBackgroundResource(R.drawable.shape_corner_white1);
                    type_user.setTextColor(getResources().getColor(R.color.white));
                } else {
                    type -= 8;
                    isSelect4 = true;
                    edit.putBoolean("isSelect4", isSelect4).putInt("type", type);
                    edit.apply();

                    type_user.setBackgroundResource(R.drawable.shape_corner_white1_dash);
                    type_user.setTextColor(getResources().getColor(R.color.map_word));
                }
                break;
            default:
                break;
        }

    }

    /**
     * 覆盖物点击
     *
     * @param marker
     * @return
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // A fresh popup view is inflated for every tap, so click handlers from earlier popups are
        // never reused.
        final View view = View.inflate(this, R.layout.baidumap_message_view, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView summary = (TextView) view.findViewById(R.id.summary);
        view.setBackgroundResource(R.drawable.popup);
        // Before any reply has arrived the list is empty. The user sees a loading toast, the loop
        // below finds nothing, and no popup appears.
        if (baiduMapMessages.isEmpty()) {
            WinToast.toast(this, "获取数据中...");
        }
        // Markers are identified by zIndex, which getJson sets to the item's id. If two items
        // share an id, each match shows its own window and the last one stays visible.
        for (int i = 0; i < baiduMapMessages.size(); i++) {
            // 判断是哪个marker
            if (marker.getZIndex() == Integer.valueOf(baiduMapMessages.get(i).id)) {
                title.setText(baiduMapMessages.get(i).title);
                summary.setText(baiduMapMessages.get(i).summary);
                title.setTextColor(getResources().getColor(R.color.wire));
                // The index is read when the popup is tapped, so it refers to whatever
                // baiduMapMessages holds at that moment.
                final int finalI = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // searchType picks the detail screen: "1" opens agency details, "2"
                        // activity details, "4" consulting information with isFree set to "false",
                        // and "8" user information. Any other value only closes the popup.
                        if (baiduMapMessages.get(finalI).searchType.equals("1")) {
                            // 机构详情
                            startActivity(new Intent(ArroundActivity.this, AgencyForDetailsActivity.class)
                                    .putExtra("id", baiduMapMessages.get(finalI).id));
                        } else if (baiduMapMessages.get(finalI).searchType.equals("2")) {
                            // 活动详情
                            startActivity(new Intent(ArroundActivity.this, ActivityDetailActivity.class)
                                    .putExtra("id", baiduMapMessages.get(finalI).id));
                        } else if (baiduMapMessages.get(finalI).searchType.equals("4")) {
                            // 个人资讯
                            startActivity(new Intent(ArroundActivity.this, ConsultingInformationActivity.class)
                                    .putExtra("id", baiduMapMessages.get(finalI).id)
                                    .putExtra("isFree", "false"));
                        } else if (baiduMapMessages.get(finalI).searchType.equals("8")) {
                            // 个人
                            startActivity(new Intent(ArroundActivity.this, UserInformationActivity.class)
                                    .putExtra("id", baiduMapMessages.get(finalI).id));
                        }
                        mBaiduMap.hideInfoWindow();
                    }
                });
                LatLng ll = marker.getPosition();
                // The popup is anchored at the marker's position and shifted 97 pixels upward (a y
                // offset of -97) so it sits above the icon.
                mInfoWindow = new InfoWindow(view, ll, -97);
                mBaiduMap.showInfoWindow(mInfoWindow);
            }
        }
        // Returning true consumes the tap, so the map does not run its own default marker
        // handling.
        return true;
    }

    /**
     * The map view is paused along with the activity, as the Baidu map view needs its lifecycle
     * forwarded.
     */
    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    /**
     * The map view resumes with the activity, mirroring onPause.
     */
    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    /**
     * Location updates stop before the map is torn down. Setting mMapView to null makes any fix
     * already in flight return early in onReceiveLocation. Only the most recently created
     * descriptor held in bd is recycled here.
     */
    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        if (bd != null)
            bd.recycle();
        super.onDestroy();
    }

    /**
     * edit is one editor shared by every preference write in this class. Each write path calls
     * apply(), which commits in the background without blocking the UI.
     */
    SharedPreferences.Editor edit = DemoContext.getInstance().getSharedPreferences().edit();

    // 收到附近数据的消息时在地图上绘制覆盖物
    private Handler moreHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String result = (String) msg.obj;
                    if (baiduMapMessages.size() > 0)
                        baiduMapMessages.clear();
                    baiduMapVOs = gson.fromJson(result, BaiduMapVO.class);
                    if (baiduMapVOs.success.equals("true")) {
                        mBaiduMap.clear();
                        if (baiduMapVOs.result.size() != 0) {
                            baiduMapMessages.addAll(baiduMapVOs.result);
                            for (int i = 0; i < baiduMapMessages.size(); i++) {
                                // 机构
                                if (baiduMapMessages.get(i).searchType.equals("1")) {
                                    View viewmap = View.inflate(ArroundActivity.this, R.layout.baidu_icon_view, null);
                                    CircleImageView web_icon = (CircleImageView) viewmap.findViewById(R.id.web_icon);
                                    web_icon.setImageResource(R.mipmap.icon_company);
                                    bd = BitmapDescriptorFactory.fromView(viewmap);
                                    latLngother = new LatLng(Double.parseDouble(baiduMapMessages.get(i).latitude),
                                            Double.parseDouble(baiduMapMessages.get(i).longitude));
                                    // GPS坐标转换为百度坐标
                                    converter.from(CoordinateConverter.CoordType.GPS);
                                    converter.coord(latLngother);
                                    LatLng desLatLng = converter.convert();
                                    MarkerOptions mozxsorg = new MarkerOptions().position(desLatLng).icon(bd);
                                    // 以id作为zIndex区分覆盖物
                                    mBaiduMap.addOverlay(mozxsorg).setZIndex(Integer.valueOf(baiduMapMessages.get(i).id));
                                    markerList.add((Marker) mBaiduMap.addOverlay(mozxsorg));
                                } else if (baiduMapMessages.get(i).searchType.equals("2")) {
                                    // 活动
                                    View viewmap = View.inflate(ArroundActivity.this, R.layout.baidu_icon_view, null);
                                    CircleImageView web_icon = (CircleImageView) viewmap.findViewById(R.id.web_icon);
                                    web_icon.setImageResource(R.mipmap.icon_hd);
                                    bd = BitmapDescriptorFactory.fromView(viewmap);
                                    latLngother = new LatLng(Double.parseDouble(baiduMapMessages.get(i).latitude),
                                            Double.parseDouble(baiduMapMessages.get(i).longitude));
                                    // GPS坐标转换为百度坐标
                                    converter.from(CoordinateConverter.CoordType.GPS);
                                    converter.coord(latLngother);
                                    LatLng desLatLng = converter.convert();
                                    MarkerOptions moactivity = new MarkerOptions().position(desLatLng).icon(bd);
                                    // 以id作为zIndex区分覆盖物
                                    mBaiduMap.addOverlay(moactivity).setZIndex(Integer.valueOf(baiduMapMessages.get(i).id));
                                    markerList.add((Marker) mBaiduMap.addOverlay(moactivity));
                                } else if (baiduMapMessages.get(i).searchType.equals("4")) {
                                    final View viewmap = View.inflate(ArroundActivity.this, R.layout.baidu_icon_view, null);
                                    final CircleImageView web_icon = (CircleImageView) viewmap.findViewById(R.id.web_icon);
                                    if (baiduMapMessages.get(i).face.isEmpty()) {
                                        web_icon.setImageResource(R.mipmap.icon_normal);
                                        bd = BitmapDescriptorFactory.fromView(viewmap);
                                        latLngother = new LatLng(Double.parseDouble(baiduMapMessages.get(i).latitude),
                                                Double.parseDouble(baiduMapMessages.get(i).longitude));
                                        // GPS坐标转换为百度坐标
                                        converter.from(CoordinateConverter.CoordType.GPS);
                                        converter.coord(latLngother);
                                        LatLng desLatLng = converter.convert();
                                        MarkerOptions mozxs = new MarkerOptions().position(desLatLng).icon(bd);
                                        // 以id作为zIndex区分覆盖物
                                        mBaiduMap.addOverlay(mozxs).setZIndex(Integer.valueOf(baiduMapMessages.get(i).id));
                                        markerList.add((Marker) mBaiduMap.addOverlay(mozxs));
                                    } else {
                                        final String uri = baiduMapMessages.get(i).face;
                                        final int finalI1 = i;
                                        web_icon.setTag(uri);
                                        web_icon.setImageResource(R.mipmap.icon_normal);
                                        if (web_icon.getTag() != null && web_icon.getTag().equals(uri)) {
                                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                                    .cacheInMemory(true)
                                                    .cacheOnDisk(true)
                                                    .bitmapConfig(Bitmap.Config.RGB_565).build();
                                            ImageLoader.getInstance().loadImage(uri, options, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                                    web_icon.setImageBitmap(loadedImage);
                                                    bd = BitmapDescriptorFactory.fromView(viewmap);
                                                    latLngother = new LatLng(Double.parseDouble(baiduMapMessages.get(finalI1).latitude),
                                                            Double.parseDouble(baiduMapMessages.get(finalI1).longitude));
                                                    // GPS坐标转换为百度坐标
                                                    converter.from(CoordinateConverter.CoordType.GPS);
                                                    converter.coord(latLngother);
                                                    LatLng desLatLng = converter.convert();
                                                    MarkerOptions mozxs = new MarkerOptions().position(desLatLng).icon(bd);
                                                    // 以id作为zIndex区分覆盖物
                                                    mBaiduMap.addOverlay(mozxs).setZIndex(Integer.valueOf(baiduMapMessages.get(finalI1).id));
                                                    markerList.add((Marker) mBaiduMap.addOverlay(mozxs));
                                                }
                                            });
                                        }
                                    }
                                } else if (baiduMapMessages.get(i).searchType.equals("8")) {
                                    // 个人
                                    final View viewmap = View.inflate(ArroundActivity.this, R.layout.baidu_icon_view, null);
                                    final CircleImageView web_icon = (CircleImageView) viewmap.findViewById(R.id.web_icon);
                                    if (baiduMapMessages.get(i).face.isEmpty()) {
                                        web_icon.setImageResource(R.mipmap.icon_normal);
                                        bd = BitmapDescriptorFactory.fromView(viewmap);
                                        latLngother = new LatLng(Double.parseDouble(baiduMapMessages.get(i).latitude),
                                                Double.parseDouble(baiduMapMessages.get(i).longitude));
                                        // GPS坐标转换为百度坐标
                                        converter.from(CoordinateConverter.CoordType.GPS);
                                        converter.coord(latLngother);
                                        LatLng desLatLng = converter.convert();
                                        MarkerOptions mouser = new MarkerOptions().position(desLatLng).icon(bd);
                                        // 以id作为zIndex区分覆盖物
                                        mBaiduMap.addOverlay(mouser).setZIndex(Integer.valueOf(baiduMapMessages.get(i).id));
                                        markerList.add((Marker) mBaiduMap.addOverlay(mouser));
                                    } else {
                                        final String uri = baiduMapMessages.get(i).face;
                                        final int finalI = i;
                                        web_icon.setTag(uri);
                                        web_icon.setImageResource(R.mipmap.icon_normal);
                                        if (web_icon.getTag() != null && web_icon.getTag().equals(uri)) {
                                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                                    .cacheInMemory(true)
                                                    .cacheOnDisk(true)
                                                    .bitmapConfig(Bitmap.Config.RGB_565).build();
                                            ImageLoader.getInstance().loadImage(uri, options, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                                    web_icon.setImageBitmap(loadedImage);
                                                    bd = BitmapDescriptorFactory.fromView(viewmap);
                                                    latLngother = new LatLng(Double.parseDouble(baiduMapMessages.get(finalI).latitude),
                                                            Double.parseDouble(baiduMapMessages.get(finalI).longitude));
                                                    // GPS坐标转换为百度坐标
                                                    converter.from(CoordinateConverter.CoordType.GPS);
                                                    converter.coord(latLngother);
                                                    LatLng desLatLng = converter.convert();
                                                    MarkerOptions mouser = new MarkerOptions().position(desLatLng).icon(bd);
                                                    // 以id作为zIndex区分覆盖物
                                                    mBaiduMap.addOverlay(mouser).setZIndex(Integer.valueOf(baiduMapMessages.get(finalI).id));
                                                    markerList.add((Marker) mBaiduMap.addOverlay(mouser));
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * getData builds the nearby-search request. It checks that a centre is known and that at least
     * one category is on, saves the current filter, then posts the request. Volley delivers the
     * reply to getJson.
     */
    private void getData() {
        System.out.println("走了");
        // An empty lon or lat means no centre is known yet, so the user sees a toast and nothing
        // is sent.
        if (lon.isEmpty() || lat.isEmpty()) {
            WinToast.toast(ArroundActivity.this, "正在定位中...");
        } else {
            // A type of 0 means every category is switched off. No request is made, nothing is
            // saved, and the markers already on the map stay.
            if (type != 0x00) {
                // The bitmask and radius are saved before sending, so the next visit opens with
                // the filter that produced the current results.
                edit.putInt("type", type);
                edit.putInt("distance", distance);
                edit.apply();
                // The request is a form POST to the nearby endpoint under XlzxUtil.HTTP_MAIN_URL.
                // A successful reply is passed to getJson; any network or HTTP error shows the
                // generic network error toast.
                stringRequest = new StringRequest(Request.Method.POST, XlzxUtil.HTTP_MAIN_URL + "api/System/GetNearby",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                getJson(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        WinToast.toast(ArroundActivity.this, R.string.network_error_info);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("lon", lon);
                        map.put("lat", lat);
                        map.put("distance", "" + distance);
                        map.put("searchType", "" + type);
                        return map;
                    }
                };
                // Adding the request to the queue starts it asynchronously; getData returns at
                // once.
                mQueue.add(stringRequest);
            }
        }
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {
        /**
         * Called for every fix, about once a second given the scan span set in onCreate.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null)
                return;
            // Accuracy comes from the fix radius, while the heading is fixed at 100 degrees rather
            // than read from a sensor.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();

            // The location dot moves on every fix, independently of the search centre held in
            // lon/lat.
            mBaiduMap.setMyLocationData(locData);
            // Only the first fix moves the camera, centring on the user at zoom 18. That animation
            // finishes in onMapStatusChangeFinish, which then fetches data for the new centre.
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(18.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newMapStatus(builder.build()));
            }
        }

    }

    /**
     * 解析附近数据，并在地图上添加覆盖物
     *
     * @param json
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void getJson(String json) {
        // 清除记录
        if (baiduMapMessages.size() > 0)
            baiduMapMessages.clear();
        // The reply is parsed into BaiduMapVO. Its success field is compared as the string "true",
        // not as a boolean.
        baiduMapVOs = gson.fromJson(json, BaiduMapVO.class);
        // On a failed reply, baiduMapMessages has already been emptied but the old markers stay
        // drawn, so tapping them finds no matching item.
        if (baiduMapVOs.success.equals("true")) {
            // All overlays are removed before drawing, so a successful reply fully replaces the
            // previous markers and any open popup.
            mBaiduMap.clear();
            // An empty result leaves the map blank with nothing to draw.
            if (baiduMapVOs.result.size() != 0) {
                baiduMapMessages.addAll(baiduMapVOs.result);
                // Each item's searchType chooses its icon: "1" is the company icon, "2" the
                // activity icon, and "4" and "8" use the item's face image when one is given.
                for (int i = 0; i < baiduMapMessages.size(); i++) {
                    // 机构
                    if (baiduMapMessages.get(i).searchType.equals("1")) {
                        View viewmap = View.inflate(this, R.layout.baidu_icon_view, null);
                        CircleImageView web_icon = (CircleImageView) viewmap.findViewById(R.id.web_icon);
                        web_icon.setImageResource(R.mipmap.icon_company);
                        // fromView takes a snapshot of the inflated icon view, so the image must
                        // be set before this call.
                        bd = BitmapDescriptorFactory.fromView(viewmap);
                        // Latitude and longitude arrive as strings. A non-numeric value makes
                        // Double.parseDouble throw NumberFormatException, and a non-numeric id
                        // makes Integer.valueOf throw too.
                        latLngother = new LatLng(Double.parseDouble(baiduMapMessages.get(i).latitude),
                                Double.parseDouble(baiduMapMessages.get(i).longitude));
                        // GPS坐标转换为百度坐标
                        converter.from(CoordinateConverter.CoordType.GPS);
                        converter.coord(latLngother);
                        LatLng desLatLng = converter.convert();
                        // 构建MarkerOption，用于在地图上添加Marker
                        MarkerOptions mozxsorg = new MarkerOptions().position(desLatLng).icon(bd);
                        // 在地图上添加Marker，并以id作为zIndex区分覆盖物
                        Marker marker = (Marker) mBaiduMap.addOverlay(mozxsorg);
                        // The id stored as zIndex is the only link onMarkerClick has from a marker
                        // back to its item.
                        marker.setZIndex(Integer.valueOf(baiduMapMessages.get(i).id));
                        markerList.add(marker);
                    } else if (baiduMapMessages.get(i).searchType.equals("2")) {
                        // 活动
                        View viewmap = View.inflate(this, R.layout.baidu_icon_view, null);
                        CircleImageView web_icon = (CircleImageView) viewmap.findViewById(R.id.web_icon);
                        web_icon.setImageResource(R.mipmap.icon_hd);
                        bd = BitmapDescriptorFactory.fromView(viewmap);
                        latLngother = new LatLng(Double.parseDouble(baiduMapMessages.get(i).latitude),
                                Double.parseDouble(baiduMapMessages.get(i).longitude));
                        // GPS坐标转换为百度坐标
                        converter.from(CoordinateConverter.CoordType.GPS);
                        converter.coord(latLngother);
                        LatLng desLatLng = converter.convert();

                        // 构建MarkerOption，用于在地图上添加Marker

                        MarkerOptions moactivity = new MarkerOptions().position(desLatLng).icon(bd);
                        // 在地图上添加Marker，并以id作为zIndex区分覆盖物
                        Marker marker = (Marker) mBaiduMap.addOverlay(moactivity);
                        marker.setZIndex(Integer.valueOf(baiduMapMessages.get(i).id));
                        markerList.add(marker);
                    } else if (baiduMapMessages.get(i).searchType.equals("4")) {
                        // With an empty face string, the marker uses whatever image the icon
                        // layout itself declares. With a URL, the marker is drawn only after the
                        // image loads.
                        View viewmap = View.inflate(this, R.layout.baidu_icon_view, null);
                        final CircleImageView web_icon = (CircleImageView) viewmap.findViewById(R.id.web_icon);
                        if (baiduMapMessages.get(i).face.isEmpty()) {
                            bd = BitmapDescriptorFactory.fromView(viewmap);
                            latLngother = new LatLng(Double.parseDouble(baiduMapMessages.get(i).latitude),
                                    Double.parseDouble(baiduMapMessages.get(i).longitude));
                            // GPS坐标转换为百度坐标
                            converter.from(CoordinateConverter.CoordType.GPS);
                            converter.coord(latLngother);
                            LatLng desLatLng = converter.convert();
                            // 构建MarkerOption，用于在地图上添加Marker
                            MarkerOptions mozxs = new MarkerOptions().position(desLatLng).icon(bd);
                            // 在地图上添加Marker，并以id作为zIndex区分覆盖物
                            Marker marker = (Marker) mBaiduMap.addOverlay(mozxs);
                            marker.setZIndex(Integer.valueOf(baiduMapMessages.get(i).id));
                            markerList.add(marker);
                        } else {
                            // The item object is captured here instead of the index, so the
                            // callback reads the right item's coordinates and id however the list
                            // changes meanwhile.
                            final String uri = baiduMapMessages.get(i).face;
                            final BaiduMapVO.BaiduMapMessage message = baiduMapMessages.get(i);
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .bitmapConfig(Bitmap.Config.RGB_565).build();
                            // Image loading is asynchronous, so these markers appear after the
                            // loop ends, in whatever order the loads finish. Only
                            // onLoadingComplete is overridden, so a failed load draws no marker
                            // for that item.
                            ImageLoader.getInstance().loadImage(uri, options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    // If a newer reply has replaced baiduMapMessages and this item
                                    // is no longer in it, the late image is dropped instead of
                                    // adding a marker to the new result set.
                                    if (!baiduMapMessages.contains(message)) return;
                                    // The loaded bitmap goes into the icon view before the
                                    // snapshot below, so the marker shows the face image and not a
                                    // blank icon.
                                    web_icon.setImageBitmap(loadedImage);
                                    bd = BitmapDescriptorFactory.fromView(viewmap);
                                    latLngother = new LatLng(Double.parseDouble(message.latitude),
                                            Double.parseDouble(message.longitude));
                                    // GPS坐标转换为百度坐标
                                    converter.from(CoordinateConverter.CoordType.GPS);
                                    converter.coord(latLngother);
                                    LatLng desLatLng = converter.convert();
                                    // 构建MarkerOption，用于在地图上添加Marker
                                    MarkerOptions mozxs = new MarkerOptions().position(desLatLng).icon(bd);
                                    // 在地图上添加Marker，并以id作为zIndex区分覆盖物
                                    Marker marker = (Marker) mBaiduMap.addOverlay(mozxs);
                                    marker.setZIndex(Integer.valueOf(message.id));
                                    markerList.add(marker);
                                }
                            });
                        }
                    } else if (baiduMapMessages.get(i).searchType.equals("8")) {
                        // Users follow the same path as "4": the layout image when face is empty,
                        // otherwise an asynchronous face load that draws the marker on completion.
                        View viewmap = View.inflate(this, R.layout.baidu_icon_view, null);
                        //个人
                        final CircleImageView web_icon = (CircleImageView) viewmap.findViewById(R.id.web_icon);
                        if (baiduMapMessages.get(i).face.isEmpty()) {
                            bd = BitmapDescriptorFactory.fromView(viewmap);
                            latLngother = new LatLng(Double.parseDouble(baiduMapMessages.get(i).latitude),
                                    Double.parseDouble(baiduMapMessages.get(i).longitude));
                            // GPS坐标转换为百度坐标
                            converter.from(CoordinateConverter.CoordType.GPS);
                            converter.coord(latLngother);
                            LatLng desLatLng = converter.convert();
                            // 构建MarkerOption，用于在地图上添加Marker
                            MarkerOptions mouser = new MarkerOptions().position(desLatLng).icon(bd);
                            // 在地图上添加Marker，并以id作为zIndex区分覆盖物
                            Marker marker = (Marker) mBaiduMap.addOverlay(mouser);
                            marker.setZIndex(Integer.valueOf(baiduMapMessages.get(i).id));
                            markerList.add(marker);
                        } else {
                            final String uri = baiduMapMessages.get(i).face;
                            final BaiduMapVO.BaiduMapMessage message = baiduMapMessages.get(i);
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .bitmapConfig(Bitmap.Config.RGB_565).build();
                            ImageLoader.getInstance().loadImage(uri, options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    // The same staleness guard as for information items applies: a
                                    // result from an earlier reply is ignored.
                                    if (!baiduMapMessages.contains(message)) return;
                                    web_icon.setImageBitmap(loadedImage);
                                    bd = BitmapDescriptorFactory.fromView(viewmap);
                                    latLngother = new LatLng(Double.parseDouble(message.latitude),
                                            Double.parseDouble(message.longitude));
                                    // GPS坐标转换为百度坐标
                                    converter.from(CoordinateConverter.CoordType.GPS);
                                    converter.coord(latLngother);
                                    LatLng desLatLng = converter.convert();
                                    // 构建MarkerOption，用于在地图上添加Marker
                                    MarkerOptions mouser = new MarkerOptions().position(desLatLng).icon(bd);
                                    // 在地图上添加Marker，并以id作为zIndex区分覆盖物
                                    Marker marker = (Marker) mBaiduMap.addOverlay(mouser);
                                    marker.setZIndex(Integer.valueOf(message.id));
                                    markerList.add(marker);
                                }
                            });
                        }
                    }
                }
                // A collection is requested once the synchronous markers are built; face images
                // still loading will add their markers afterwards.
                System.gc();
            }
        }
    }
}

/*
 * Home screen shown after login. init builds the views and adapters, shows the session user's name
 * and phone, and then starts four requests: version check, hot-sale banners, notices and home-page
 * permissions. Each callback forwards its result to handler under a message code. handleMessage
 * then parses the payload with Gson and updates the banner, the notice list, the permission grid
 * or the update dialog. Grid taps open XiaoBaiActivity or a WebActivity with a signed query,
 * notice taps open a NoticeDialog, and banner items open their url in WebActivity.
 */
package com.ct.xiaobai;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.xb.base.activity.AppLoadingActivity;
import com.ct.xb.citychoice.City;
import com.ct.xb.common.tools.AppIdentity;
import com.ct.xb.common.tools.ToastUtil;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.response.CheckAppVersionResponse;
import com.ct.xb.common.http.response.GetHomePagePermissionsResponse;
import com.ct.xb.common.http.response.HotSaleResponse;
import com.ct.xb.common.http.response.NoticeResponse;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.http.response.SelectSalersResponse;
import com.ct.xb.common.mode.LoginUserInfo;
import com.ct.xb.common.mode.NoticeInfo;
import com.ct.xiaobai.config.AppConfig;
import com.ct.xb.goods.xiaobai.activity.ApplyAndAuditActivity;
import com.ct.xb.goods.xiaobai.activity.NumberDetailActivity;
import com.ct.xb.goods.xiaobai.activity.XiaoBaiActivity;
import com.ct.xb.lib.util.ActivityLauncher;
import com.ct.xb.lib.util.PreferenceUtils;
import com.ct.xb.base.application.BaseApplication;
import com.ct.xb.lib.util.MessageSender;
import com.ct.xb.notice.adapter.NoticeAdapter;
import com.ct.xb.personalcenter.LoginActivity;
import com.ct.xb.personalcenter.UserInfoActivity;
import com.ct.xb.update.DownloadService;
import com.ct.xb.web.WebActivity;
import com.ct.xb.widget.DeviceSelectPopup;
import com.ct.xb.widget.HotSaleBannerLoader;
import com.ct.xb.widget.NoticeDialog;
import com.ct.xb.widget.PermissionAdapter;
import com.ct.xb.widget.RiskDialog;
import com.ct.xb.common.util.Logger;
import com.ct.xb.common.util.SignUtils;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.webpage.CityLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.youth.banner.Banner;
import com.youth.banner.a.b;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppLoadingActivity implements View.OnClickListener, b {
    private Context context = this;
    private ImageView userIconView;
    private TextView userNameView;
    private TextView userPhoneView;
    private TextView logoutView;
    private ListView noticeListView;
    private GridView gridView;
    private Banner banner;
    private Button verifyButton;

    /**
     * Static reference to the current home screen, overwritten each time a MainActivity runs init.
     */
    public static MainActivity instance;
    private List<NoticeInfo> noticeList;
    private List<HotSaleResponse> bannerList;
    private List<GetHomePagePermissionsResponse> permissionList;
    private NoticeAdapter noticeAdapter;
    private PermissionAdapter permissionAdapter;
    /**
     * phone is filled in by showUserInfo and later sent by loadPermissions. It stays null when no
     * user is in the session.
     */
    private String phone, userName;
    /**
     * Created on the first update notice and reused afterwards; each version check sets its
     * callbacks and texts again.
     */
    private RiskDialog updateDialog;
    private CityLoader cityHelper;

    /**
     * Routes results by message code. The callbacks shown here send 1014 to 1017, 1023 and 1025,
     * while 1004 carries saler-status text and 1005 an error Response. Any other code, including
     * the 1024 and 1026 sent on version and permission errors, reaches default and is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1004:
                    // Codes 1004 and 1023 carry plain text, so toString is used instead of a cast
                    // to Response.
                    String responseText = msg.obj.toString();
                    handleSalerStatus(responseText);
                    break;
                case 1005:
                    Response response = (Response) msg.obj;
                    showErrorMessage(response);
                    break;
                case 1014:
                    response = (Response) msg.obj;
                    handleBannerResponse(response);
                    break;
                case 1015:
                    response = (Response) msg.obj;
                    handleBannerFailure(response);
                    break;
                case 1016:
                    response = (Response) msg.obj;
                    handleNoticeResponse(response);
                    break;
                case 1017:
                    response = (Response) msg.obj;
                    handleNoticeFailure(response);
                    break;
                case 1023:
                    responseText = msg.obj.toString();
                    handleVersionCheck(responseText);
                    break;
                case 1025:
                    Gson gson = new Gson();
                    response = (Response) msg.obj;
                    // Parses the JSON array in response.object into a new permission list; the
                    // TypeToken keeps the element type that erasure would drop. The grid is
                    // resized before notifyDataSetChanged so that every row shows without the grid
                    // scrolling.
                    permissionList = gson.fromJson(response.object, new TypeToken<List<GetHomePagePermissionsResponse>>() {
                    }.getType());
                    permissionAdapter.setItems(permissionList);
                    adjustGridHeight(gridView);
                    permissionAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void init() {
        setContentView(R.layout.activity_main);

        instance = this;
        AnalyticsTracker.trackLaunch(this);

        // Order matters. initAdapters uses gridView from initViews, and initNoticeList attaches
        // noticeAdapter and fills phone through showUserInfo. loadData must come after that,
        // because loadPermissions sends that phone.
        initLoadingViews();
        initViews();
        initAdapters();
        initNoticeList();
        loadData();
        setListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.trackActivityStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackActivityStart("MainActivity");
    }

    private void initViews() {
        verifyButton = findView(R.id.main_identitycard_verify_btn);
        gridView = findView(R.id.gridview);
        userIconView = findView(R.id.ivUserIcon);
        userNameView = findView(R.id.tvUserName);
        userPhoneView = findView(R.id.tvUserPhone);
        logoutView = findView(R.id.tvOut);
        noticeListView = findView(R.id.lvNotice);
        banner = findView(R.id.lunbo);

        cityHelper = new CityLoader();
        // The cities loaded here are used later by the grid click handler to turn the user's city
        // id into province and city codes.
        cityHelper.loadCities(this);
    }

    private void initAdapters() {
        bannerList = new ArrayList<>();
        noticeList = new ArrayList<>();
        permissionList = new ArrayList<>();

        // The adapter starts with the same list object as permissionList; case 1025 later replaces
        // both through setItems.
        permissionAdapter = new PermissionAdapter(this, permissionList);
        gridView.setBackgroundResource(R.color.colorWhite);
        gridView.setAdapter(permissionAdapter);
        noticeAdapter = new NoticeAdapter();

        // Chooses on sceneType. "0" opens XiaoBaiActivity with the item url plus a trailing "?"
        // under "gotourl". "1" opens WebActivity with a signed query. Any other value does
        // nothing.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GetHomePagePermissionsResponse permission = permissionAdapter.getItem(i);
                if (TextUtils.equals(permission.sceneType, "0")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("gotourl", permission.url + "?");
                    ActivityLauncher.startActivity(MainActivity.this, XiaoBaiActivity.class, bundle);
                } else if (TextUtils.equals(permission.sceneType, "1")) {
                    try {
                        LoginUserInfo userInfo = UserSession.getUserInfo();
                        City city = cityHelper.findCity(userInfo.getCityId());
                        // Builds the plain query from the client type, the province and city codes
                        // and names, a shop id made from "189.BAI." plus the user's phone, the job
                        // number and the app version name.
                        String url = "clientType=2&provinceCode=" + city.getProvinceCode() + "&privincename=" + city.getProvinceName() + "&citycode=" + city.getCityCode() + "&cityname=" + city.getCityName() + "&shopid=189.BAI." + userInfo.getPhone() + "&manaId=" + userInfo.getJobNum() + "&versionNb=" + AppIdentity.getVersionName(MainActivity.this);
                        com.socks.a.a_2.a("未加密的url参数" + url);
                        String signKey = "YOUR_URL_ENCRYPT_KEY";
                        // The whole query string is signed with SignUtils and the key, and the
                        // result is then put after the permission url and "?".
                        url = SignUtils.sign(url, signKey);
                        url = permission.url + "?" + url;
                        Bundle data = new Bundle();
                        data.putString("url", url);
                        ActivityLauncher.startActivity(MainActivity.this, WebActivity.class, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(MainActivity.this, R.string.canotfind_citycode);
                    }
                }
            }
        });

        noticeAdapter.setItems(noticeList);
    }

    private void initNoticeList() {
        // Hides the loading overlay for now; showNotices shows a message again if no notices
        // arrive.
        setLoadingVisible(false);
        noticeListView.setAdapter(noticeAdapter);

        showUserInfo();
    }

    private void showUserInfo() {
        LoginUserInfo userInfo = UserSession.getUserInfo();
        // With no session user, the name and phone views keep their current text and phone stays
        // null.
        if (userInfo == null) {
            return;
        }

        userName = userInfo.getUserName();
        userNameView.setText(userName);

        phone = userInfo.getPhone();
        userPhoneView.setText(phone);
    }

    private void loadData() {
        checkAppVersion();
        loadBanners();
        loadNotices();
        loadPermissions();
    }

    private void checkAppVersion() {
        ApiRequests.checkAppVersion(AppIdentity.getAppId(this), new ResponseCallback() {
            @Override
            public void onSuccess(Response response) {
                // On success only response.object is forwarded, and case 1023 handles it as text.
                MessageSender.send(handler, 1023, response.object);
            }

            @Override
            public void onError(Response response) {
                MessageSender.send(handler, 1024, response);
            }
        });
    }

    private void setListeners() {
        verifyButton.setOnClickListener(this);
        logoutView.setOnClickListener(this);
        userIconView.setOnClickListener(this);

        noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                NoticeInfo noticeInfo = (NoticeInfo) noticeAdapter.getItem(i);
                NoticeDialog dialog = new NoticeDialog(MainActivity.this);
                dialog.setNoticeTitle(noticeInfo.getNoticeTitle());
                dialog.setContent(noticeInfo.getNoticeContent());
                dialog.show();
            }
        });
    }

    private void loadBanners() {
        // Sends the session user's phone; results come back as 1014 on success and 1015 on error.
        ApiRequests.getHotSale(UserSession.getUserInfo().getPhone(), new ResponseCallback() {
            @Override
            public void onSuccess(Response response) {
                MessageSender.send(handler, 1014, response);
            }

            @Override
            public void onError(Response response) {
                MessageSender.send(handler, 1015, response);
            }
        });
    }

    private void loadNotices() {
        ApiRequests.getNotice("0", "1", 2, new ResponseCallback() {
            @Override
            public void onSuccess(Response response) {
                MessageSender.send(handler, 1016, response);
            }

            @Override
            public void onError(Response response) {
                MessageSender.send(handler, 1017, response);
            }
        });
    }

    private void showBanners(List<HotSaleResponse> banners) {
        // A null or empty result keeps the banners that were already showing.
        if (banners == null || banners.size() == 0) {
            return;
        }
        bannerList.clear();
        bannerList.addAll(banners);

        banner.a(bannerList)
                .a(5000)
                .a(new HotSaleBannerLoader())
                .a(this)
                .a();
    }

    private void showNotices(NoticeResponse response) {
        // A failed parse, a null list and an empty list all show the no-notice message and hide
        // the list.
        if (response == null || response.list == null || response.list.size() == 0) {
            showLoadingMessage("暂无公告", true);
            noticeListView.setVisibility(View.GONE);
            return;
        }

        noticeList.clear();
        noticeList.addAll(response.list);
        noticeAdapter.notifyDataSetChanged();

        hideLoading();

        noticeListView.setVisibility(View.VISIBLE);
        // Resizes the list to fit every notice, since the list's height is set by hand here.
        adjustNoticeListHeight(noticeList.size());
    }

    private void adjustNoticeListHeight(int size) {
        // With zero items the current height is left as it is.
        if (size == 0) {
            return;
        }

        ViewGroup.LayoutParams params = noticeListView.getLayoutParams();
        // This cast requires the list's parent to be a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;

        float itemPadding = getResources().getDimension(R.dimen.itemPadding);
        float textSize = getResources().getDimension(R.dimen.tvSize);

        // Each row is twice the item padding plus the text size, cut to an int before multiplying.
        // For example, padding 10.2 and text 14.5 give (int) 34.9 = 34, so three notices take 102
        // pixels.
        params2.height = (int) (itemPadding * 2 + textSize) * size;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.main_identitycard_verify_btn:
                // A new popup is built on every tap and anchored to the verify button.
                DeviceSelectPopup popup = new DeviceSelectPopup(MainActivity.this);
                popup.showAt(verifyButton);
                break;
            case R.id.tvOut:
                logout();
                break;
            case R.id.ivUserIcon:
                openUserInfo();
                break;
            default:
                break;

        }
    }

    private void logout() {
        AnalyticsTracker.trackQuit();
        ActivityLauncher.finishAndStart(this, LoginActivity.class);
        UserSession.setLoggedIn(false);
        // the token belongs to this login: the next user fetches their own
        PreferenceUtils.putString(BaseApplication.getInstance(), "token", "");
    }

    private void openUserInfo() {
        ActivityLauncher.startActivity(this, UserInfoActivity.class);
    }

    private void handleBannerFailure(Response response) {
        // 获取热销失败,暂不做处理
    }

    private void handleNoticeFailure(Response response) {
        // 获取公告失败,暂不做处理
    }

    /**
     * Reached through code 1004. Status "3" opens NumberDetailActivity; any other status goes to
     * ApplyAndAuditActivity under the "stauts" key.
     */
    private void handleSalerStatus(String responseText) {
        dismissProgress();
        SelectSalersResponse selectSalersResponse = parseSalerStatus(responseText);
        if ("3".equals(selectSalersResponse.getStatus())) {
            ActivityLauncher.startActivity(this, NumberDetailActivity.class);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("stauts", selectSalersResponse.getStatus());
            ActivityLauncher.startActivity(this, ApplyAndAuditActivity.class, bundle);
        }
    }

    /**
     * Returns null instead of throwing when Gson cannot parse the text. The other parse helpers
     * below follow the same rule.
     */
    private SelectSalersResponse parseSalerStatus(String responseText) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(responseText, SelectSalersResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    private void showErrorMessage(Response response) {
        dismissProgress();
        showMessage(response.description);
    }

    private void handleBannerResponse(Response response) {
        showBanners(parseBanners(response));
    }

    private void handleNoticeResponse(Response response) {
        NoticeResponse noticeResponse = parseNotice(response);
        showNotices(noticeResponse);
    }

    private NoticeResponse parseNotice(Response response) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(response.object, NoticeResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    private List<HotSaleResponse> parseBanners(Response response) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(response.object, new TypeToken<List<HotSaleResponse>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Code "1" sets forceUpdate, clears debugMode and shows a two-button dialog: the left callback
     * starts the download and the right one dismisses the dialog. Code "0" only logs. Code "2"
     * sets debugMode and shows the dialog with a download callback, and cancelling it finishes
     * this activity. Any other code, or unparsable text, does nothing.
     */
    private void handleVersionCheck(String responseText) {
        final CheckAppVersionResponse res = parseVersion(responseText);
        Logger.log("版本检查jsonStr:" + responseText);
        if (res == null) {
            return;
        }
        Logger.log("版本检查jsonStr:" + res.getCode());


        if ("1".equals(res.getCode())) {
            Logger.log("response.getCheck_code:1");
            AppConfig.forceUpdate = true;
            AppConfig.debugMode = false;
            if (updateDialog == null) {
                updateDialog = new RiskDialog(this);
            }

            // Setting the callbacks again on the reused dialog replaces the ones from any earlier
            // check.
            updateDialog.setLeftCallback(new RiskDialog.DialogCallback() {
                @Override
                public void onClick() {
                    startDownload(MainActivity.this.context, AppConfig.updateUrl);// App下载服务
                    // 开始下载，显示toast提示
                    ToastUtil.showToast(MainActivity.this.context, "正在下载最新版本安装包，详情查看通知栏");

                }
            });

            updateDialog.setRightCallback(new RiskDialog.DialogCallback() {

                @Override
                public void onClick() {
                    updateDialog.dismiss();
                }
            });

            updateDialog.setLeftText("取消");
            updateDialog.setRightText("更新");
            updateDialog.setContent(res.getDescription());
            updateDialog.show();
        } else if ("0".equals(res.getCode())) {
            Logger.log("无新版本");
        } else if ("2".equals(res.getCode())) {
            Logger.log("response.getCheck_code:2");
            AppConfig.debugMode = true;
            if (updateDialog == null) {
                updateDialog = new RiskDialog(this);
            }

            updateDialog.setLeftCallback(new RiskDialog.DialogCallback() {
                @Override
                public void onClick() {
                    // 开始下载，显示toast提示
                    startDownload(MainActivity.this.context, AppConfig.updateUrl);// App下载服务

                    ToastUtil.showToast(MainActivity.this.context, "正在下载最新版本安装包，详情查看通知栏");

                }
            });
            updateDialog.setRightText("更新");
            // Cancelling the dialog, for example with the back key, finishes MainActivity.
            updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {//退出app
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            updateDialog.setContent(res.getDescription());
            updateDialog.show();
        }
    }

    private CheckAppVersionResponse parseVersion(String responseText) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(responseText, CheckAppVersionResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Packs title, data, url and type into the bundle for WebActivity. The banner path passes null
     * data and type 1.
     */
    private void openWeb(String url, String data, int method, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("data", data);
        bundle.putString("url", url);
        bundle.putInt("type", method);
        ActivityLauncher.startActivity(this, WebActivity.class, bundle);
    }

    /**
     * 下载App安装包方法
     */
    private void startDownload(Context context, String downloadUrl) {
        Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
        intent.putExtra("url", downloadUrl);
        context.startService(intent);
    }

    /**
     * Public, so it can be called again to reload the grid. It sends the phone cached by
     * showUserInfo, and results come back as 1025 or 1026.
     */
    public void loadPermissions() {
        ApiRequests.getHomePagePermissions(phone, new ResponseCallback() {
            @Override
            public void onSuccess(Response response) {
                MessageSender.send(handler, 1025, response);
            }

            @Override
            public void onError(Response response) {
                MessageSender.send(handler, 1026, response.object);
            }
        });
    }

    @Override
    public void a(int position) {
        // position indexes bannerList. Items with an empty url open nothing, and the others open
        // WebActivity titled with the banner title.
        String url = bannerList.get(position).getUrl();
        if (!TextUtils.isEmpty(url)) {
            // 打开跳转 同时传入标题
            openWeb(url, null, 1, bannerList.get(position).getTitle());
        }
    }

    public static void adjustGridHeight(GridView gridView) {
        // 获取GridView的adapter
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // 每行4列，只取每行第一项的高度
        int totalHeight = 0;
        // Steps by 4, so only the first item of each row is measured. For example, 9 items give i
        // = 0, 4 and 8, which is three rows, and the height is the sum of those three items.
        // measure(0, 0) passes unspecified specs, so each item reports its natural height.
        for (int i = 0; i < listAdapter.getCount(); i += 4) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, gridView);
            // 计算子项的高度

            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // params.height最后得到整个GridView完整显示需要的高度
        params.height = totalHeight;
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
        // Setting the params again makes the new height and margins take effect on the next
        // layout.
        gridView.setLayoutParams(params);
    }
}

/*
 * Runs a form that adds, edits or deletes one member profile: avatar, nickname, gender, birthday,
 * weight and height. The into_Member extra picks add or edit mode, and edit mode preloads every
 * field from MyApplication.pa. Each picker (nickname screen, gender dialog, birthday wheel, weight
 * and height rulers, gallery or camera followed by a crop) writes into activity fields. Save or
 * delete passes those fields to the presenter, and its outcome arrives through the show*
 * callbacks. A successful outcome updates the local database, updates the shared
 * MyApplication.params list at position, broadcasts "get_member", sets RESULT_OK and finishes.
 */
package com.teldario.turgoscope.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.teldario.turgoscope.R;
import com.teldario.turgoscope.application.MyApplication;
import com.teldario.turgoscope.bean.AddMemberBean;
import com.teldario.turgoscope.bean.MemberBean;
import com.teldario.turgoscope.db.DatabaseDao;
import com.teldario.turgoscope.fragment.MemberFragment;
import com.teldario.turgoscope.util.BitMapTools;
import com.teldario.turgoscope.util.HttpUtils;
import com.teldario.turgoscope.util.IntentUtils;
import com.teldario.turgoscope.util.LoadingDialog;
import com.teldario.turgoscope.util.SDCardPath;
import com.teldario.turgoscope.util.ToastUtils;
import com.teldario.turgoscope.util.Tools;
import com.teldario.turgoscope.view.ActionSheetDialog;
import com.teldario.turgoscope.view.ObservableHorizontalScrollView;
import com.teldario.turgoscope.widget.time.ScreenInfo;
import com.teldario.turgoscope.widget.time.WheelMain;
import com.google.gson.Gson;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 创建人员详情的初始化编辑 1 .添加  2.编辑
 * <p>
 * 昵称\性别\生日\个人信息
 */
public class AddMemberActivity extends BaseActivity implements View.OnClickListener,AddMemberActivityPresenter.AddMemberActivityView{
    private ImageView iv_icon;
    private TextView tv_nickname;
    private TextView tv_sex;
    private TextView tv_bir;
    private TextView tv_weight;
    private TextView tv_height;
    private TextView tv_delete;
    private Dialog sex_dialog;
    /**
     * Most recent cropped photo after compressImage has shrunk it; its hex encoding is what goes
     * into avatar.
     */
    private Bitmap bmp = null;
    /**
     * Built once, on the first showProgressDialog call, and reused. Every success and error
     * callback dismisses it if it is showing.
     */
    private AlertDialog prodialog;
    /**
     * Only required field: save is refused while it is empty. It is filled from the nickname
     * screen's result or, in edit mode, from the stored member.
     */
    private String nickName = "";
    private int type = 1;//1:添加  2：编辑
    private PopupWindow bPopupWindow;
    private PopupWindow wPopupWindow;
    private PopupWindow hPopupWindow;
    // 标识性别
    private int gender = -1;
    /**
     * Value under the weight ruler while it moves. It reaches weightValue only when OK is tapped,
     * so closing the popup another way discards it.
     */
    private int weight = 0;
    /**
     * Confirmed weight, sent on save and stored on success. Zero is shown as an empty label.
     */
    private int weightValue = 0;
    /**
     * Live height reading from the ruler, copied to heightValue only on OK.
     */
    private int height = 0;
    /**
     * Confirmed height in cm, sent on save. Zero is shown as an empty label.
     */
    private int heightValue = 0;
    /**
     * Birthday as the decimal text of a long, parsed with Long.parseLong in the success callbacks.
     * An empty string means no date and is stored as 0 in the shared list. In edit mode a stored 0
     * or -1 is treated as no date.
     */
    private String birthday = "";
    /**
     * Absolute path of the picked gallery image, also mirrored into MyApplication.imagePath.
     */
    private String imagePath;

    private String imageName;
    private DatabaseDao dao;
    /**
     * Server id of the member being edited. It stays -1 unless edit mode found a member, and save
     * or delete in edit mode do nothing while it is -1.
     */
    private int member_id = -1;
    /**
     * Avatar as a hex string of image bytes. An empty string means none chosen yet, which
     * getAvatar replaces with the default icon.
     */
    private String avatar = "";
    /**
     * File Uri handed to the camera as EXTRA_OUTPUT. The crop for request 34 reads the photo from
     * this file rather than from the returned intent.
     */
    private Uri mUriTakePhoto;
    /**
     * Index of this member in MyApplication.params. It defaults to 0; edit and delete success
     * update or remove the entry at this index.
     */
    private int position;
    /**
     * Pixels per ruler unit: the measured width of iv_memsure divided by 205. For example, a 2050
     * px ruler gives 10 px per kg or cm. The weight and height popups share it, so the most
     * recently measured ruler sets it.
     */
    private int itemWith;
    private AddMemberActivityPresenter presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets this activity as its view, so results come back through the show*
        // methods below.
        presenter=new AddMemberActivityPresenter(this);
        setContentView(R.layout.activity_add_member);
        Intent it = getIntent();
        // The caller must supply this extra. Any value other than "edit_member" leaves type at its
        // default of add.
        String into_Member = it.getStringExtra("into_Member");
        //获取传递过来的

        position = it.getIntExtra(MemberFragment.MEMBER_POSITION,0);

        if (into_Member.equals("add_member")) {
            type = 1;
        } else if (into_Member.equals("edit_member")) {
            type = 2;
        }
        // Database access used only after a successful server response, to mirror the change
        // locally.
        dao = new DatabaseDao(this);
        initUI();
    }


    private void initUI() {
        iv_icon = (ImageView) findViewById(R.id.iv_icon);

        TextView tv_add_member_title = (TextView) findViewById(R.id.tv_add_member_title);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_bir = (TextView) findViewById(R.id.tv_bir);
        tv_weight = (TextView) findViewById(R.id.tv_weight);
        tv_height = (TextView) findViewById(R.id.tv_height);
        tv_delete = (TextView) findViewById(R.id.tv_delete);
        findViewById(R.id.ll_save).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.rl_set_icon).setOnClickListener(this);
        findViewById(R.id.rl_set_name).setOnClickListener(this);
        findViewById(R.id.rl_set_sex).setOnClickListener(this);
        findViewById(R.id.rl_set_bir).setOnClickListener(this);
        findViewById(R.id.rl_set_weight).setOnClickListener(this);
        findViewById(R.id.rl_set_height).setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        // Add mode hides delete, which also makes the delete branch in onClick unreachable.
        if (type == 1) {
            tv_delete.setVisibility(View.GONE);
            tv_add_member_title.setText(getResources().getString(R.string.add_members));
        } else if (type == 2) {
            tv_delete.setVisibility(View.VISIBLE);
            tv_add_member_title.setText(getResources().getString(R.string.edit_member));
            // If no member is set, edit mode shows an empty form and member_id stays -1, so save
            // and delete do nothing.
            if (MyApplication.pa != null) {
                // The stored hex avatar is turned back into bytes and a bitmap, then shown as a
                // circle.
                Bitmap bm = BitMapTools.convertBytesToBimap(this, BitMapTools.hexStringToBytes(MyApplication.pa.getAvatar()));
                iv_icon.setImageBitmap(BitMapTools.toRoundBitmap2(bm));
                String panbit = "";
                // The decoded bitmap is re-encoded to hex for avatar. If decoding gave null,
                // avatar stays empty and getAvatar later substitutes the default icon.
                if (bm != null) {
                    panbit = BitMapTools.bytesToHexString(BitMapTools.convertBitmapToBytes(bm));
                }
                avatar = panbit;
                tv_nickname.setText(MyApplication.pa.getName());
                nickName = MyApplication.pa.getName();
                gender = MyApplication.pa.getGender();
                // Gender codes: 1 is male, 2 is female, and anything else (such as -1) shows a
                // blank label.
                if (gender == 2) {
                    tv_sex.setText(getResources().getString(R.string.female));
                } else if (gender == 1) {
                    tv_sex.setText(getResources().getString(R.string.male));
                } else {

                    tv_sex.setText("");
                }
                birthday = String.valueOf(MyApplication.pa.getBirthday());

                if (birthday.equals("0") || birthday.equals("-1")) {
                    tv_bir.setText("");
                } else {
                    tv_bir.setText(Tools.convertTotime2(MyApplication.pa.getBirthday()));
                }

                // The cast keeps only the whole part of the stored weight, so a stored fraction is
                // dropped before it is shown or saved again.
                weightValue = (int) MyApplication.pa.getWeight();
                if (weightValue == 0) {
                    tv_weight.setText("");
                } else {
                    tv_weight.setText(weightValue + "kg");
                }
                heightValue = (int) MyApplication.pa.getHeight();
                if (heightValue == 0) {
                    tv_height.setText("");
                } else {
                    tv_height.setText(heightValue + "cm");
                }
                member_id = MyApplication.pa.getMemberid();
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Leaving by back discards every unsaved change.
                IntentUtils.finish(this);
                break;
            case R.id.rl_set_icon:
                showSelectIconDialog();
                break;
            case R.id.rl_set_name:
                Intent intent = new Intent(this, EditNicknameActivity.class);
                // The nickname screen answers with result code 102 rather than RESULT_OK, which is
                // why onActivityResult looks for it in its non-OK branch.
                IntentUtils.startActivityForResult(this, intent, 102);
                break;
            case R.id.rl_set_sex:
                // The gender dialog is built on first use and reused, so its click handlers keep
                // writing the same gender field.
                if (sex_dialog == null) {
                    sex_dialog = showDialog(this);
                }
                sex_dialog.show();
                break;
            case R.id.rl_set_bir:
                // The birthday popup is rebuilt each time it opens, so the wheel is re-initialised
                // from scratch on every visit.
                if (bPopupWindow == null) {
                    showCalendarPopupWindow(this, v);
                } else {
                    if (!bPopupWindow.isShowing()) {
                        showCalendarPopupWindow(this, v);
                    }
                }
                break;
            case R.id.rl_set_weight:
                // The weight and height popups are built once and then only re-shown, so a
                // reopened ruler keeps its last scroll position.
                if (wPopupWindow == null) {
                    showWeightPopupWindow(this, v);
                } else {
                    if (!wPopupWindow.isShowing()) {
                        wPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                    }
                }
                break;
            case R.id.rl_set_height:
                if (hPopupWindow == null) {
                    showHeightPopupWindow(this, v);
                } else {
                    if (!hPopupWindow.isShowing()) {
                        hPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                    }
                }
                break;
            case R.id.ll_save:
                // Only the nickname is checked. Gender may still be -1, birthday empty and weight
                // or height 0 when the request is sent.
                if (TextUtils.isEmpty(nickName)) {
                    ToastUtils.show(this, getString(R.string.need_complete));
                    return;
                } else {
                    if (!HttpUtils.isNetworkConnected(this)) {
                        ToastUtils.show(this, getString(R.string.no_network));
                        return;
                    }
                    // Add sends the account id, while edit sends member_id in its place. Both
                    // modes pass the same profile fields.
                    if (type == 1) {
                        presenter.addMember( "http://api.example/", MyApplication.acCountId, nickName, gender, birthday, heightValue, weightValue);
                    } else if (type == 2) {
                        if (member_id != -1) {
                            presenter.EditerMember( "http://api.example/", member_id, nickName, gender, birthday, heightValue, weightValue);
                        }
                    }
                }
                break;
            case R.id.tv_delete:
                // Visibility is checked again so that a click on the hidden view in add mode can
                // never send a delete.
                if (tv_delete.getVisibility() == View.VISIBLE) {
                    if (type == 2) {
                        if (member_id != -1) {
                            presenter.delectMember("http://api.example/", member_id);
                        }
                    }
                }
                break;

        }
    }

    /**
     * 选择头像
     */
    private void showSelectIconDialog() {
        // Two choices: the camera path, which first needs runtime permissions, and the gallery
        // path.
        new ActionSheetDialog(this).builder()
                .setCancelable(true).setCanceledOnTouchOutside(true).
                addSheetItem(getResources().getString(R.string.camera), ActionSheetDialog.SheetItemColor.Blue
                        , new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // The camera path starts only from onGranted. On denial the only
                                // effect is a log line, and the user sees whatever denial UI the
                                // permission helper shows.
                                String[] strings = new String[]{
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.ACCESS_FINE_LOCATION};
                                Acp.getInstance(AddMemberActivity.this.getBaseContext()).request(new AcpOptions.Builder()
                                        .setPermissions(strings)
                                        .setDeniedMessage(AddMemberActivity.this.getString(R.string.access_request_deny_msg))
                                        .setDeniedCloseBtn(AddMemberActivity.this.getString(R.string.access_request_close))
                                        .setDeniedSettingBtn(AddMemberActivity.this.getString(R.string.access_request_setting))
                                        .setRationalMessage(AddMemberActivity.this.getString(R.string.access_request_tip))
                                        .setRationalBtn(AddMemberActivity.this.getString(R.string.access_request_tip_btn_msg)).build(), new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                        Logger.e("成功");
                                        getPhotofromCamera();
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions) {

                                        Logger.e("授权失败");
                                    }
                                });

                            }
                        }).addSheetItem(getResources().getString(R.string.photo_album)

                , ActionSheetDialog.SheetItemColor.Blue,

                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        System.out.println("==相册" + which);
                        // Opens the system image picker. Its result arrives as request 17 and is
                        // then sent to the crop step.
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        IntentUtils.startActivityForResult(AddMemberActivity.this, intent, 17);
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("result:" + requestCode +"--"+resultCode+"--"+data);
        // Request codes chain the photo flow: 17 (gallery) and 34 (camera) both lead to the crop,
        // and 51 (crop) applies the result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 17:
                    // The file path is recorded globally before cropping begins, while the cropper
                    // itself receives the content Uri.
                    imagePath = getImagpath(data);
                    MyApplication.imagePath = imagePath;
                    startPhotoZoom(data.getData());
                    break;
                case 34:// 获取相机拍照的图片
                    // The camera wrote to mUriTakePhoto, so the crop reads from there. That field
                    // must still hold the Uri set in getPhotofromCamera.
                    startPhotoZoom(mUriTakePhoto);
                    break;
                case 51:
                    if (data != null)
                        setPicToView(data);
                    break;
            }
        } else {
            // Non-OK results are ignored except the nickname screen's code 102, which carries the
            // new name under "nickname".
            if (resultCode == 102) {
                if (data != null) {
                    nickName = data.getStringExtra("nickname");
                    tv_nickname.setText(nickName);
                }
            }
        }

    }


    /**
     * Looks up the DATA column (the file path) for the picked image and reads it from the first
     * row. The cursor is managed by the activity.
     */
    private String getImagpath(Intent data) {
        Uri originalUri = data.getData();
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(originalUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        return path;
    }

    /**
     * Requests a square 150 by 150 crop with the bitmap returned inline. That bitmap arrives under
     * the "data" extra of request 51, which setPicToView reads.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 51);

    }

    // 将进行剪裁后的图片显示到UI界面上
    private void setPicToView(Intent picdata) {
        // If the crop returns no bitmap, avatar and the shown icon keep their previous values.
        Bundle bundle = picdata.getExtras();
        // The cropped bitmap is shrunk to about 35 KB as JPEG before it is shown as a circle and
        // hex-encoded into avatar.
        if (bundle != null && bundle.getParcelable("data") != null) {
            bmp = bundle.getParcelable("data");
            bmp = compressImage(bmp, 35);
            iv_icon.setImageBitmap(BitMapTools.toRoundBitmap2(bmp));
            String panbit = "";
            if (bmp != null) {
                panbit = BitMapTools.bytesToHexString(BitMapTools.convertBitmapToBytes(bmp));
            }
            avatar = panbit;
        }
    }

    /**
     * Re-encodes a bitmap as JPEG, lowering quality until the size fits limitSize KB, then decodes
     * it back to a Bitmap with the same pixel size.
     */
    public static Bitmap compressImage(Bitmap image, int limitSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        // Size is measured in whole KB by integer division, so 36,000 bytes counts as 35 and
        // passes a limit of 35.
        while (baos.toByteArray().length / 1024 > limitSize) { // 循环判断如果压缩后图片是否大于limitSize kb,大于继续压缩
            baos.reset(); // 重置baos即清空baos
//调整options的值来改变压缩率，这里是每次递减10%
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            // The first pass in the loop re-encodes at quality 100 again, so qualities run 100,
            // 100, 90, 80 and so on until the output fits.
            options -= 10;
        }
        // Decoding the JPEG bytes means the returned bitmap carries the compression loss, not just
        // a smaller file.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
//把ByteArrayInputStream数据生成图片

        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * Prepares an empty file on external storage and asks the camera app to write the photo into
     * it, with the result arriving as request 34.
     */
    public void getPhotofromCamera() {
        String state = SDCardPath.checkSDCard();
        // A null state means no usable external storage, so the camera is not launched.
        if (state == null) {
            Toast.makeText(getBaseContext(), "sDCard不可用!", Toast.LENGTH_LONG).show();
        } else {
            try {
                String filePath = SDCardPath.getFilePath(state);
                String imageName = SDCardPath.getImagePath();
                File dir = new File(filePath + "/");
                // The folder and the empty target file are created ahead of time so the camera has
                // a real file Uri to write to.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File tmpFile = new File(dir, imageName);
                if (!tmpFile.exists()) {
                    tmpFile.createNewFile();
                }
                //启动相机程序来获取图片
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
//              获取拍摄照片后返回全路径的uri
                mUriTakePhoto = Uri.fromFile(tmpFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
                // The photo's path is published globally, as is done for gallery picks.
                MyApplication.imagePath = tmpFile.getAbsolutePath();
                startActivityForResult(intent, 34);
                Logger.e(mUriTakePhoto.toString() + "   是否相等" + tmpFile.getAbsolutePath());
            } catch (IOException e) {
                // On an I/O failure the camera is not launched, and the user is told.
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "sDCard不可用!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 选择性别
     *
     * @param context
     */
    public Dialog showDialog(Context context) {

        // Bottom-anchored dialog with two choices. Each choice sets gender and the label, then
        // closes the dialog through the sex_dialog field, which onClick assigns before showing it.
        final Dialog dialog = new Dialog(context, R.style.no_title);

        // 获得Dialog的window窗口
        Window window = dialog.getWindow();
        // 设置Dialog的动画效果  为底部
        window.setWindowAnimations(R.style.dialog_menu_animstyle);
        // 设置window的位置
        window.setGravity(Gravity.BOTTOM);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_sex, null);

        TextView tv_male = (TextView) view.findViewById(R.id.tv_male);

        TextView tv_female = (TextView) view.findViewById(R.id.tv_female);

        tv_male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_sex.setText(context.getResources().getString(R.string.male));
                gender = 1;
                if (sex_dialog != null) {
                    if (sex_dialog.isShowing()) {
                        sex_dialog.dismiss();
                    }
                }
            }
        });


        tv_female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_sex.setText(context.getResources().getString(R.string.female));
                gender = 2;
                if (sex_dialog != null) {
                    if (sex_dialog.isShowing()) {
                        sex_dialog.dismiss();
                    }
                }

            }
        });
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * 日历
     */
    private void showCalendarPopupWindow(Context ctx, View view) {
        View contentView = LayoutInflater.from(ctx).inflate(R.layout.calendar_popup, null);
        // Each call replaces bPopupWindow with a new popup and a new wheel.
        bPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set along with setOutsideTouchable(true), which is what lets a
        // tap outside close the popup.
        bPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        bPopupWindow.setOutsideTouchable(true);

        FrameLayout timer_edit = (FrameLayout) contentView.findViewById(R.id.timer_edit);
        View timepickerview = View.inflate(ctx, R.layout.timepicker, null);
        ScreenInfo screenInfo = new ScreenInfo(this);
        final WheelMain wheelMain = new WheelMain(timepickerview);
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis()));
        int year = c.get(Calendar.YEAR);
        // The year wheel ends at the current year, so future birth years cannot be picked.
        wheelMain.setEND_YEAR(year);
        wheelMain.screenheight = screenInfo.getHeight();
        if (type == 1) {
            // Add mode opens the wheel on today's date, taken as year, month and day from
            // Tools.getNowTime.
            wheelMain.initDateTimePicker(this, Tools.getNowTime(1), Tools.getNowTime(2), Tools.getNowTime(3));
        } else if (type == 2) {
            // Edit mode starts from the stored birthday, not from a date picked earlier in this
            // session. The formatted date is split on "-" into year, month and day, and the month
            // is lowered by one, so "1990-05-12" becomes 1990, 4, 12.
            String[] bir = Tools.convertTotime2(MyApplication.pa.getBirthday()).split("-");
            wheelMain.initDateTimePicker(this, Integer.parseInt(bir[0]), Integer.parseInt(bir[1]) - 1, Integer.parseInt(bir[2]));

        }
        timer_edit.addView(timepickerview);


        TextView data_cancle = (TextView) contentView.findViewById(R.id.data_cancle);

        TextView data_sure = (TextView) contentView.findViewById(R.id.data_sure);


        data_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bPopupWindow.isShowing()) {
                    bPopupWindow.dismiss();
                }
            }
        });

        data_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("data:" + Tools.formatTime(wheelMain.getTime()) + ";;;;;" + Tools.getlongTime(Tools.formatTime(wheelMain.getTime())));
                tv_bir.setText(Tools.formatTime(wheelMain.getTime()));
                // The label shows the formatted date, while birthday keeps the long form that is
                // sent and stored.
                birthday = Tools.getlongTime(Tools.formatTime(wheelMain.getTime()));
                if (bPopupWindow.isShowing()) {
                    bPopupWindow.dismiss();
                }
            }
        });


        bPopupWindow.setAnimationStyle(R.style.dialog_menu_animstyle);
        // The anchor is looked up again by the clicked view's id and used as the parent for a
        // bottom-aligned popup.
        bPopupWindow.showAtLocation((View) findViewById(view.getId()), Gravity.BOTTOM, 0, 0);


    }


    /**
     * Shows the same wheel layout in a plain dialog, starting at the fixed values 2014, 3, 21.
     * Outside taps do not close it and no buttons are wired.
     */
    public void showTimer() {
        final Dialog dialog = new Dialog(this, R.style.no_title);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        View view = LayoutInflater.from(this).inflate(R.layout.calendar_popup, null);
        FrameLayout timer_edit = (FrameLayout) view.findViewById(R.id.timer_edit);
        View timepickerview = View.inflate(this, R.layout.timepicker, null);
        ScreenInfo screenInfo = new ScreenInfo(this);
        final WheelMain wheelMain = new WheelMain(timepickerview);
        wheelMain.screenheight = screenInfo.getHeight();
        wheelMain.initDateTimePicker(this, 2014, 3, 21);
        timer_edit.addView(timepickerview);

        Window win = dialog.getWindow();
        win.setWindowAnimations(R.style.dialog_menu_animstyle);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * 增加人员体重
     *
     * @param ctx
     * @param view
     */
    private void showWeightPopupWindow(Context ctx, View view) {
        // Weight and height both use the weight_popup layout; the height version only relabels it.
        View contentView = LayoutInflater.from(ctx).inflate(R.layout.weight_popup, null);
        wPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        wPopupWindow.setOutsideTouchable(true);


        final ObservableHorizontalScrollView scrollView = (ObservableHorizontalScrollView) contentView.findViewById(R.id.weight_scrollview);

        final TextView weight_value = (TextView) contentView.findViewById(R.id.weight_value);

        final View ivMemsure = contentView.findViewById(R.id.iv_memsure);
        // The ruler's width is known only after layout, so the unit width is computed in a posted
        // runnable.
        ivMemsure.post(new Runnable() {
            @Override
            public void run() {
                itemWith = ivMemsure.getMeasuredWidth() / 205;
            }
        });
        weight_value.setText(":" + 0 + "kg");
        TextView iv_weight_ok = (TextView) contentView.findViewById(R.id.iv_weight_ok);


        // When the finger lifts, the scroll view starts its stop-detection task. Returning false
        // still lets the view handle the touch and scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.startScrollerTask();
                }
                return false;
            }
        });


        scrollView.setOnScrollStopListner(new ObservableHorizontalScrollView.OnScrollStopListner() {
            @Override
            public void onScrollChange(int index) {
                // When scrolling stops, the offset snaps down to a whole unit. For example, with
                // itemWith 10, offset 655 gives 65 kg and scrolls back to 650.
                int data = index / itemWith;
                scrollView.setScrollX(itemWith * data);
                if (index == 0) {
                    weight_value.setText(":" + 0 + "kg");

                    weight = 0;
                } else {
                    Log.e("weight", "index===" + index);
                    // The dp value here is only logged; the weight comes from data.
                    int value = Tools.px2dip(ctx, index);
                    Log.e("weight", "value=====" + value);
                    weight_value.setText(":" + data + "kg");
                    weight = data;
                }
            }
        });
        scrollView.setOnScrollingListner(new ObservableHorizontalScrollView.OnScrollingListner() {
            @Override
            public void onScrollChange(int index) {
                int value = Tools.px2dip(ctx, index);
                // While moving, the reading is the offset in dp divided by 7, so 455 dp shows 65
                // kg. When scrolling stops, the snapped value computed from itemWith replaces it.
                weight = value / 7;
                weight_value.setText(":" + weight + "kg");
                Logger.e("体重" + weight);
            }
        });
        iv_weight_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this OK button commits the ruler reading to the weight that is saved.
                weightValue = weight;
                tv_weight.setText(weightValue + "kg");
                if (wPopupWindow.isShowing()) {
                    wPopupWindow.dismiss();
                }
            }
        });

        wPopupWindow.setAnimationStyle(R.style.dialog_menu_animstyle);
        wPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 身高
     *
     * @param ctx
     * @param view
     */
    private void showHeightPopupWindow(Context ctx, View view) {
        View contentView = LayoutInflater.from(ctx).inflate(R.layout.weight_popup, null);
        hPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        hPopupWindow.setOutsideTouchable(true);


        final ObservableHorizontalScrollView scrollView = (ObservableHorizontalScrollView) contentView.findViewById(R.id.weight_scrollview);
        // The label is swapped to the height string; the view ids stay the weight ones.
        TextView weight_name = (TextView) contentView.findViewById(R.id.weight_name);
        final View ivMemsure = contentView.findViewById(R.id.iv_memsure);
        ivMemsure.post(new Runnable() {
            @Override
            public void run() {

                itemWith = ivMemsure.getMeasuredWidth() / 205;
            }
        });
        weight_name.setText(ctx.getResources().getString(R.string.height));
        final TextView height_value = (TextView) contentView.findViewById(R.id.weight_value);
        height_value.setText(":" + 0 + "cm");
        TextView iv_weight_ok = (TextView) contentView.findViewById(R.id.iv_weight_ok);


        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.startScrollerTask();
                }
                return false;
            }
        });
        scrollView.setOnScrollStopListner(new ObservableHorizontalScrollView.OnScrollStopListner() {
            @Override
            public void onScrollChange(int index) {
                // Same snapping as the weight ruler: the offset divided by itemWith, rounded down,
                // becomes whole centimetres.
                int data = index / itemWith;
                scrollView.setScrollX(itemWith * data);
                if (index == 0) {
                    height_value.setText(":" + 0 + "cm");

                    height = 0;
                } else {
                    height_value.setText(":" + data + "cm");
                    height = data;
                }
            }
        });
        scrollView.setOnScrollingListner(new ObservableHorizontalScrollView.OnScrollingListner() {
            @Override
            public void onScrollChange(int index) {
                int value = Tools.px2dip(ctx, index);
                // The live height estimate is dp divided by 7, the same rule as for weight.
                height = value / 7;
                height_value.setText(":" + height + "cm");
            }
        });
        iv_weight_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the ruler reading as the height that is saved.
                heightValue = height;
                tv_height.setText(heightValue + "cm");
                if (hPopupWindow.isShowing()) {
                    hPopupWindow.dismiss();
                }
            }
        });

        hPopupWindow.setAnimationStyle(R.style.dialog_menu_animstyle);
        hPopupWindow.showAtLocation((View) findViewById(view.getId()), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Sends a bare action broadcast with no extras. Every success path uses "get_member" to tell
     * other screens that the member list changed.
     */
    private void broadcastSend(String action) {
        Intent inte = new Intent(action);
        sendBroadcast(inte);

    }

    /**
     * 显示进度条
     */
    @Override
    public void showProgressDialog() {
        // The loading dialog cannot be cancelled by back or an outside tap, so it stays until a
        // result callback dismisses it.
        if (prodialog == null) {
            prodialog = new LoadingDialog(AddMemberActivity.this,
                    R.layout.view_tips_loading, getResources().getString(R.string.loading));
            prodialog.setCancelable(false);
            prodialog.setCanceledOnTouchOutside(false);
            prodialog.show();
        } else {
            prodialog.show();
        }
    }

    @Override
    public String getAvatar() {
        // If no photo was chosen or decoded, the app icon is encoded instead. It is stored in
        // avatar, so any later database and list writes here reuse the same value.
        if (avatar.equals("")) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            Log.e("AddMember", "bitmap==" + bitmap);
            avatar = BitMapTools.bytesToHexString(BitMapTools.convertBitmapToBytes(bitmap));
        }
        return avatar;
    }

    @Override
    public void showAddMemberOk(String respond) {
        // Dismisses the loader, then branches on the error code: "0" means added, "-2" means the
        // member already exists, any other code means failure, and an empty reply means a network
        // error.
        LogUtils.json(respond);
        if (prodialog != null) {
            if (prodialog.isShowing()) {
                prodialog.dismiss();
            }
        }
        if (respond != null && !respond.equals("")) {
            if (Tools.getErrorCode(respond).equals("0")) {
                Gson gson = new Gson();
                // The server's new member id is read from the first element of the reply's params.
                AddMemberBean memberBean = gson.fromJson(respond, AddMemberBean.class);
                // The account id must parse as an int. An empty birthday is stored as 0 in the
                // in-memory list.
                MemberBean.Params param = new MemberBean.Params(Integer.parseInt(MyApplication.acCountId),
                        memberBean.getParams().get(0).getMemberid(),
                        nickName, gender, TextUtils.isEmpty(birthday) ? 0 : Long.parseLong(birthday), heightValue, weightValue, avatar);
                // The new member is appended to the shared list and written to the local database
                // before the screen is left.
                MyApplication.params.add(param);
                // 保存到数据库
                dao.addMember(MyApplication.acCountId, MyApplication.phoneNumber, nickName, gender + "", birthday, heightValue, weightValue, avatar);
                ToastUtils.show(this, getString(R.string.add_sucess));

                // The result is set before finishing so the caller sees RESULT_OK, and the
                // broadcast tells other listeners to refresh.
                setResult(Activity.RESULT_OK);
                broadcastSend("get_member");
                IntentUtils.finish(this);
            } else if (Tools.getErrorCode(respond).equals("-2")) {
                ToastUtils.show(this, getResources().getString(R.string.member_exist));
            }else {
                ToastUtils.show(this, getResources().getString(R.string.add_error));
            }
        } else {
            ToastUtils.show(this, getResources().getString(R.string.net_error));
        }
    }

    @Override
    public void showAddMemberError(String msg) {
        Logger.e(msg);
        if (prodialog != null) {
            if (prodialog.isShowing()) {
                prodialog.dismiss();
            }
        }
        ToastUtils.show(this, getResources().getString(R.string.net_error_d));
    }

    @Override
    public void showEditerMemberOk(String respond) {
        if (prodialog != null) {
            if (prodialog.isShowing()) {
                prodialog.dismiss();
            }
        }
        if (respond != null && !respond.equals("")) {
            if (Tools.getErrorCode(respond).equals("0")) {
                // On code "0" the database row and the shared list entry at position are both
                // updated with the same values. On "-3" the member no longer exists on the server.
                dao.updateMember(member_id, nickName, gender + "", birthday, heightValue, weightValue, avatar);
                // The entry at position is updated in place, so position must point at this same
                // member.
                MyApplication.params.get(position).setBirthday(TextUtils.isEmpty(birthday) ? 0 : Long.parseLong(birthday));
                MyApplication.params.get(position).setAvatar(avatar);
                MyApplication.params.get(position).setGender(gender);
                MyApplication.params.get(position).setName(nickName);
                MyApplication.params.get(position).setHeight(heightValue);
                MyApplication.params.get(position).setWeight(weightValue);
                setResult(Activity.RESULT_OK);
                broadcastSend("get_member");
                IntentUtils.finish(this);
            } else if (Tools.getErrorCode(respond).equals("-3")) {
                ToastUtils.show(this, getResources().getString(R.string.member_no_exist));
            } else {
                ToastUtils.show(this, getResources().getString(R.string.edit_fail));
            }
        } else {
            ToastUtils.show(this, getResources().getString(R.string.net_error));
        }
    }

    @Override
    public void showEditerMemberError(String msg) {
        Logger.e(msg);
        if (prodialog != null) {
            if (prodialog.isShowing()) {
                prodialog.dismiss();
            }
        }
        ToastUtils.show(this, getResources().getString(R.string.net_error_d));
    }

    @Override
    public void showDelectMemberOk(String respond) {
        if (prodialog != null) {
            if (prodialog.isShowing()) {
                prodialog.dismiss();
            }
        }
        if (respond != null && !respond.equals("")) {
            if (Tools.getErrorCode(respond).equals("0")) {
                // On success, both the member row and the stored network data for this member
                // under the account are deleted.
                dao.deleteMemberByNumberid(member_id);
                dao.deleteNetData(MyApplication.acCountId, member_id);
                ToastUtils.show(this, getResources().getString(R.string.del_succ));
                broadcastSend("get_member");
                // Removes the entry at position from the shared list, which shifts later entries
                // down by one.
                MyApplication.params.remove(position);
                setResult(Activity.RESULT_OK);
                IntentUtils.finish(this);
            } else if (Tools.getErrorCode(respond).equals("-3")) {
                ToastUtils.show(this, getResources().getString(R.string.member_no_exist));
            } else {
                ToastUtils.show(this, getResources().getString(R.string.delete_error));
            }
        } else {
            ToastUtils.show(this, getResources().getString(R.string.net_error));
        }
    }

    @Override
    public void showDelectMemberError(String msg) {
        // The error text is only logged; the user sees a generic network message.
        Logger.e(msg);
        if (prodialog != null) {
            if (prodialog.isShowing()) {
                prodialog.dismiss();
            }
        }
        ToastUtils.show(this, getResources().getString(R.string.net_error_d));
    }
}

/*
 * Runs a USB camera screen. USBMonitor reports devices, and permission is requested for the first
 * one that matches the device filter. onConnect then opens that device on the UVCCameraHandler
 * built in onStart and starts preview on the camera view's surface. Two seconds after connecting,
 * the spinner is filled with the camera's sizes, listed once as MPJEG entries and once as YUYV
 * entries, and picking one replaces the handler with a new one at that size. The three buttons
 * take a still, toggle recording with a REC timer, and open brightness and contrast sliders. All
 * of these share mCameraHandler, which onStop releases and nulls, and the callbacks that use it
 * check it for null first.
 */
package com.torverix.uvc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.CameraViewInterface;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class UVCCameraActivity extends AppCompatActivity implements CameraDialog.CameraDialogParent{

    /**
     * Round thumbnail of the most recent still; tapping it opens UVCAlbumActivity.
     */
    private CircleImageView photoView;

    private ImageView cameraButton;
    private ImageView videoButton;
    private ImageView settingButton;

    /**
     * Shown while no camera is connected; onAttach hides it, and onDettach shows it again when the
     * connected device is removed.
     */
    private TextView hintTextView;

    private CameraViewInterface mUVCCameraView;
    private UVCCameraHandler mCameraHandler;
    private USBMonitor mUSBMonitor;

    /**
     * Device from the last onConnect; onDettach compares the removed device against it and ignores
     * any other device.
     */
    private UsbDevice conUSBDevice;
    /**
     * Control block from the last onConnect, kept so a resolution change can open a freshly
     * created handler on the same device without asking for permission again.
     */
    private UsbControlBlock ctrlBlock;

    private Spinner spinner;
    private TextView recTextView;

    /**
     * Spinner entries built by getResolutionList: every MPJEG entry first, then the same sizes
     * again as YUYV entries. Stays null until a list has been built.
     */
    private List<String> resolutions;
    /**
     * Number of sizes the camera reported, used as the index where YUYV entries begin in
     * resolutions.
     */
    private int resolutionSize;

    /**
     * Wall-clock milliseconds when recording started; timeRunnable subtracts it to get the elapsed
     * time.
     */
    private long startTime;

    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hintTextView.setVisibility(View.INVISIBLE);
                }
            });

            // The device passed to onAttach is not used. Permission is requested for the first
            // device in the filtered list, and if no device matches, nothing further happens.
            List<DeviceFilter> devFilters= DeviceFilter.getDeviceFilters(UVCCameraActivity.this,R.xml.device_filter);
            List<UsbDevice> list=mUSBMonitor.getDeviceList(devFilters);

            if(list==null||list.size()==0){return;}
            UsbDevice dev=list.get(0);
            // Once permission is granted, USBMonitor calls onConnect with a control block for the
            // device.
            mUSBMonitor.requestPermission(dev);//带弹框的请求权限
        }


        @Override
        public void onDettach(UsbDevice device) {

            // Only the removal of the connected device brings the hint back and releases the
            // handler. A fresh one then waits for the next connect, as in onStart.
            if(conUSBDevice==null||!conUSBDevice.equals(device)){return;}
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hintTextView.setVisibility(View.VISIBLE);
                }
            });

            if(mCameraHandler!=null) {
                mCameraHandler.release();
                // Recreated with the same 1280x720 arguments as onStart, so the next onConnect
                // finds a handler to open.
                mCameraHandler = UVCCameraHandler.createHandler(UVCCameraActivity.this, mUVCCameraView, 1, 1280, 720, 1);
            }
            conUSBDevice=null;
        }


        @Override
        public void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew) {

            // Without a handler (activity stopped), the connection is
            // ignored and the buttons stay unclickable.
            if (mCameraHandler != null) {

                // Stored before opening so that itemSelectedListener can later reopen this same
                // device on a new handler.
                conUSBDevice = device;
                UVCCameraActivity.this.ctrlBlock = ctrlBlock;

                mCameraHandler.open(ctrlBlock);
                // Preview renders into a new Surface wrapping the camera view's SurfaceTexture.
                mCameraHandler.startPreview(new Surface(mUVCCameraView.getSurfaceTexture()));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        cameraButton.setClickable(true);
                        videoButton.setClickable(true);
                        settingButton.setClickable(true);

                        // The Handler is created on the UI thread here, so the delayed runnable
                        // also runs there. It waits 2000 ms before reading the size list, and
                        // checks mCameraHandler again because onStop may have cleared it in the
                        // meantime.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mCameraHandler!=null){
                                    List<String> list = getResolutionList();
                                    if(list!=null&&list.size()>0){
                                        UVCArrayAdapter arrayAdapter = new UVCArrayAdapter(UVCCameraActivity.this, android.R.layout.simple_list_item_1, list);
                                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        // The listener is removed while the new adapter and the
                                        // selection of entry 0, the first MPJEG size, are set, and
                                        // it is attached again afterward.
                                        spinner.setOnItemSelectedListener(null);
                                        spinner.setAdapter(arrayAdapter);
                                        spinner.setSelection(0, true);
                                        spinner.setOnItemSelectedListener(itemSelectedListener);
                                    }
                                }
                            }
                        }, 2000);
                    }
                });


            }
        }

        @Override
        public void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock) {
        }

        @Override
        public void onCancel(UsbDevice device) {}
    };

    /**
     * Rebuilds the handler for the chosen size, but does nothing while no camera is open or while
     * recording, so the size never changes during a recording.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener=new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if(mCameraHandler==null||!mCameraHandler.isOpened()){
                return;
            }
            if(mCameraHandler.isRecording()){
                return;
            }

            // Indexes at or above resolutionSize hold YUYV entries. With 3 reported sizes,
            // positions 0-2 are MPJEG and 3-5 are YUYV. Position 4, "YUYV 640x480", loses its
            // prefix and splits into width 640 and height 480.
            if(position>resolutionSize-1){

                String size=resolutions.get(position);
                String replaceSize = size.replace("YUYV ", "");
                String[] split=replaceSize.split("x");

                // A string with no "x" yields a single part and stops here, leaving the current
                // handler untouched.
                if(split==null||split.length<2){return;}

                int width=Integer.valueOf(split[0]);
                int height=Integer.valueOf(split[1]);

                // The old handler is released before its replacement is built. The last
                // createHandler argument is 0 in this branch and 1 in the MPJEG branch, which is
                // the only difference between the two branches apart from the prefix.
                if(mCameraHandler!=null){
                    mCameraHandler.release();
                    mCameraHandler=null;
                }
                mCameraHandler= UVCCameraHandler.createHandler(UVCCameraActivity.this,mUVCCameraView,1,width,height,0);
                // Opened with the stored control block, so no new permission request is made.
                mCameraHandler.open(ctrlBlock);

                // Preview starts on a background thread after a 500 ms sleep. It reads the
                // mCameraHandler field once, as it stands at that moment, and starts nothing if
                // onStop has cleared it meanwhile.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        final UVCCameraHandler handler = mCameraHandler;
                        if(handler==null){return;}
                        handler.startPreview(new Surface(mUVCCameraView.getSurfaceTexture()));
                    }
                }).start();

            }else{

                // Example: position 1, "MPJEG 1280x720", gives width 1280 and height 720.
                String size=resolutions.get(position);
                String replaceSize = size.replace("MPJEG ", "");
                String[] split=replaceSize.split("x");

                if(split==null||split.length<2){return;}

                int width=Integer.valueOf(split[0]);
                int height=Integer.valueOf(split[1]);

                if(mCameraHandler!=null){
                    mCameraHandler.release();
                    mCameraHandler=null;
                }

                mCameraHandler= UVCCameraHandler.createHandler(UVCCameraActivity.this,mUVCCameraView,1,width,height,1);
                mCameraHandler.open(ctrlBlock);
                // Same delayed preview start as the YUYV branch, with the same null check on
                // mCameraHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        final UVCCameraHandler handler = mCameraHandler;
                        if(handler==null){return;}
                        handler.startPreview(new Surface(mUVCCameraView.getSurfaceTexture()));
                    }
                }).start();

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_uvc_camera);
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
        getWindow().setBackgroundDrawable(null);

        recTextView = findViewById(R.id.rec_time);
        spinner=findViewById(R.id.fen_spinner);

        photoView = findViewById(R.id.photo_view);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(UVCCameraActivity.this,UVCAlbumActivity.class);
                startActivity(intent);
            }
        });
        hintTextView = findViewById(R.id.empty_textView);
        cameraButton = findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCameraHandler != null) {
                    if (!mCameraHandler.isOpened()) {
                        return;
                    }

                    if (mCameraHandler.isRecording()) {
                        return;
                    }

                    // Disabled until the delayed runnable re-enables it, so a second capture
                    // cannot start before the first has been read back.
                    cameraButton.setEnabled(false);

                    final String addFileName = System.currentTimeMillis() + ".png";

                    // Same directory that UVCImageFragment lists for the album.
                    final File directoryFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SVAKOM_IMAGE" + "/images");
                    if (!directoryFile.exists()) {
                        directoryFile.mkdirs();
                    }

                    // The same path is rebuilt in the delayed runnable to read the written file
                    // back.
                    mCameraHandler.captureStill(directoryFile.getAbsolutePath() + "/" + addFileName);

                    // After 500 ms the file is decoded. If the capture has not written it yet,
                    // decodeFile returns null and the thumbnail, gallery and toast steps are
                    // skipped, but the button is re-enabled first.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraButton.setEnabled(true);

                            Bitmap photo = BitmapFactory.decodeFile(directoryFile.getAbsolutePath() + "/" + addFileName);
                            if (photo == null) {
                                return;
                            }
                            if (photo.getWidth() == 0) {
                                return;
                            }

                            // Scaled to photoView's current size; the full-size bitmap is recycled
                            // straight away because only the thumbnail is kept.
                            Bitmap thumbnail = Bitmap.createScaledBitmap(photo, photoView.getWidth(), photoView.getHeight(), true);
                            photo.recycle();

                            photoView.setImageBitmap(thumbnail);
                            try {
                                MediaStore.Images.Media.insertImage(getContentResolver(), directoryFile.getAbsolutePath() + "/" + addFileName, "", null);
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + directoryFile.getAbsolutePath() + "/" + addFileName)));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(UVCCameraActivity.this, "照片已保存", Toast.LENGTH_SHORT).show();
                        }
                    }, 500);
                }
            }
        });

        videoButton = findViewById(R.id.video_button);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCameraHandler != null) {
                    if (!mCameraHandler.isOpened()) {
                        return;
                    }
                    // Toggles recording. startTime anchors the REC timer, whose first tick comes
                    // 500 ms later.
                    if (!mCameraHandler.isRecording()) {
                        mCameraHandler.startRecording();
                        startTime = System.currentTimeMillis();

                        recTextView.setVisibility(View.VISIBLE);
                        timeHandler.postDelayed(timeRunnable, 500);

                        videoButton.setBackgroundResource(R.drawable.uvc_video_stop_button);
                    } else {
                        // Stopping also hides the REC text and removes the pending timer callback,
                        // so the timer stops updating.
                        mCameraHandler.stopRecording();
                        recTextView.setVisibility(View.INVISIBLE);
                        timeHandler.removeCallbacks(timeRunnable);
                        videoButton.setBackgroundResource(R.drawable.uvc_video_button);

                        Toast.makeText(UVCCameraActivity.this,"视频已保存:"+Environment.getExternalStorageDirectory().getAbsolutePath() + "/SVAKOM_IMAGE" + "/videos",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        settingButton = findViewById(R.id.setting_button);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCameraHandler != null) {
                    if (!mCameraHandler.isOpened()) {
                        return;
                    }

                    if (mCameraHandler.isRecording()) {
                        return;
                    }


                    // The settings panel is inflated anew on each tap. Both sliders range from 0
                    // to 100 and start at the values the camera returns from getValue.
                    View view = LayoutInflater.from(UVCCameraActivity.this).inflate(R.layout.uvc_setting_pop, null);
                    SeekBar brightnessSeekBar = view.findViewById(R.id.seekbar_brightness);
                    SeekBar contrastSeekBar = view.findViewById(R.id.seekbar_contrast);

                    contrastSeekBar.setMax(100);
                    brightnessSeekBar.setMax(100);
                    brightnessSeekBar.setProgress(mCameraHandler.getValue(UVCCamera.PU_BRIGHTNESS));
                    contrastSeekBar.setProgress(mCameraHandler.getValue(UVCCamera.PU_CONTRAST));

                    // The listeners are attached after the initial setProgress calls, so loading
                    // the current values does not send them back to the camera.
                    brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (mCameraHandler != null && mCameraHandler.isOpened()) {
                                // Each progress step while dragging is sent to the camera, not
                                // only the final value.
                                mCameraHandler.setValue(UVCCamera.PU_BRIGHTNESS, progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (mCameraHandler != null && mCameraHandler.isOpened()) {
                                mCameraHandler.setValue(UVCCamera.PU_CONTRAST, progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    MaterialDialog dialog = new MaterialDialog
                            .Builder(UVCCameraActivity.this)
                            .customView(view, false)
                            .canceledOnTouchOutside(true)
                            .backgroundColor(Color.TRANSPARENT)
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.uvc_setting_bg);
                    dialog.show();

                }

            }
        });

        // The buttons stay unclickable until onConnect enables them.
        cameraButton.setClickable(false);
        videoButton.setClickable(false);
        settingButton.setClickable(false);

        mUVCCameraView = (CameraViewInterface) findViewById(R.id.camera_view);
        // Created here but registered only in onStart, so no device callbacks arrive before then.
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
    }

    /**
     * Builds the spinner entries from the camera's supported sizes. For sizes 640x480 and 1280x720
     * it returns "MPJEG 640x480", "MPJEG 1280x720", "YUYV 640x480", "YUYV 1280x720" and sets
     * resolutionSize to 2. Without a camera it returns the previous list, which is null if none
     * was built yet. An empty size list yields a new empty list and leaves resolutionSize
     * unchanged.
     */
    private List<String> getResolutionList() {

        if (mCameraHandler == null || mCameraHandler.getUVCCamera() == null) {
            return resolutions;
        }

        List<Size> list = mCameraHandler.getUVCCamera().getSupportedSizeList();
        resolutions = new ArrayList<>();
        if (list == null || list.size() == 0) {
            return resolutions;
        }

        resolutionSize = list.size();

        // Two passes over the same list keep all MPJEG entries ahead of the YUYV ones, matching
        // the resolutionSize split used in itemSelectedListener.
        for (Size s : list) {
            if (s == null) {
                continue;
            }
            resolutions.add("MPJEG " + s.width + "x" + s.height);
        }
        for (Size s : list) {
            if (s == null) {
                continue;
            }
            resolutions.add("YUYV " + s.width + "x" + s.height);
        }

        return resolutions;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(mUSBMonitor!=null){
            mUSBMonitor.register();
        }

        // A handler exists from onStart to onStop; onConnect opens the device only while one is
        // present.
        mCameraHandler = UVCCameraHandler.createHandler(this, mUVCCameraView, 1, 1280, 720, 1);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(mUSBMonitor!=null){
            // Unregistering stops device callbacks. Nulling the handler makes the delayed runnable
            // and the preview thread find null and do nothing.
            mUSBMonitor.unregister();
        }
        if(mCameraHandler!=null) {
            mCameraHandler.release();
            mCameraHandler=null;
        }
    }

    @Override
    protected void onDestroy() {
        if(mUSBMonitor!=null){
            mUSBMonitor.destroy();
            mUSBMonitor=null;
        }
        // Stops the REC timer so it does not keep reposting after the activity is gone.
        timeHandler.removeCallbacks(timeRunnable);
        mUVCCameraView = null;
        super.onDestroy();
    }

    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {

    }

    private Handler timeHandler=new Handler();
    /**
     * Reposts itself every 500 ms until the record button or onDestroy removes it. Minutes go past
     * 59: 3725 s shows "REC:62:05".
     */
    private Runnable timeRunnable=new Runnable() {
        @Override
        public void run() {

            long curTime=System.currentTimeMillis();
            // Integer division drops the milliseconds. For example, 75,400 ms gives s = 75, shown
            // as "REC:01:15".
            int s = (int) ((curTime-startTime)/1000);
            int second = s % 60;
            int minute = s / 60;

            recTextView.setText("REC:"+String.format("%02d:%02d",minute,second));
            // Reposts itself so the display refreshes twice a second.
            timeHandler.postDelayed(timeRunnable,500);
        }
    };
}

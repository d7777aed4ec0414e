/*
 * Receives Google Cloud Messaging callbacks and turns each incoming push into a notification with
 * an image. Registration hands the id to ServerUtilities.register. Unregistration is forwarded
 * only when GCMRegistrar reports the device as registered on the server. A message's "msg" extra
 * is parsed as JSON into a PushBean, and its image is fetched on a new thread. The bytes go back
 * through mHandler, which decodes a Bitmap and passes it with that push to a lazily created
 * NotificationAdapter.
 */
package com.selretro.haohuashoubiao;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixdetro.google.gcm.CommonUtilities;
import com.ixdetro.google.gcm.NotificationAdapter;
import com.ixdetro.google.gcm.ServerUtilities;
import com.ixdetro.push.model.bean.PushBean;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.selretro.bean.ItemBean;
import com.selretro.utils.LogUtil;
import com.selretro.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    private static final int HANDLER_DOWNLOAD_IMG = 1001;

    /**
     * Holds the most recently parsed push. Each download hands its own push on to the handler, so a
     * newer message replacing it does not change an earlier notification.
     */
    private PushBean mPushBean;

    private NotificationAdapter mNotificationAdapter;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the service, so
     * decoding and notifying run there rather than on the download thread.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_DOWNLOAD_IMG: {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // The key must match the one used in downloadImg; a message without it
                        // produces no notification.
                        byte[] b = bundle.getByteArray("BitmapByte");
                        if(b != null){
                            // BitmapFactory returns null for bytes it cannot decode, and that null
                            // is still handed on to sendNotify.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0,
                                    b.length);
                            LogUtil.e(this, "HANDLER_DOWNLOAD_IMG bitmap = " + bitmap);
                            // msg.obj is the push captured when this particular download started,
                            // not the current mPushBean.
                            sendNotify((PushBean) msg.obj, bitmap);
                        }
                    }
                }
                break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public GCMIntentService() {
        // The sender id is handed to GCMBaseIntentService, which uses it for registration.
        super(CommonUtilities.SENDER_ID);
    }

    /**
     * Created on first use; in the code here it is reached only from handleMessage, so one thread
     * builds and uses it.
     */
    private NotificationAdapter getNotificationAdapter() {
        if (mNotificationAdapter == null) {
            mNotificationAdapter = new NotificationAdapter(this);
        }
        return mNotificationAdapter;
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        LogUtil.i(this, "Device registered: regId = " + registrationId);
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        LogUtil.i(this, "Device unregistered");
        // Skips the server call when the server never recorded this device, so an unregister there
        // is not attempted.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            LogUtil.i(this, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        LogUtil.i(this, "Received message");
        String msg;
        Bundle bundle = intent.getExtras();
        LogUtil.i(this, "bundle = " + bundle);

        if (bundle != null) {
            // A missing "msg" yields "", which JSONObject rejects, so parseMessage returns null
            // and no download starts.
            msg = bundle.getString("msg", "");
            LogUtil.i(this, "str = " + msg);
            mPushBean = parseMessage(msg);
        }

        // A null parse result means no image fetch and therefore no notification.
        if (mPushBean != null)
            downloadImg();
    }

    /**
     * Returns null when the text is not valid JSON or when PushBean.parseItem throws
     * JSONException; the error is only printed.
     */
    private PushBean parseMessage(String msg) {
        PushBean push = null;
        try {
            JSONObject json = new JSONObject(msg);
            push = PushBean.parseItem(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return push;
    }

    private PushBean newIconBean() {
        PushBean push = new PushBean();
        push.setId("54803dedb918ab4c702e4269");
        push.setType("icon");
        push.setDesc("test push api icon");
        push.setImg("http://images.example/push/54803dedb918ab4c702e4269");
        ItemBean item = new ItemBean();
        item.setId("5440d29d69401b312beb5e13");
        item.setEname("Magic Clock");
        item.setDesc("Magical retro clock will release Shiny particles in every integral point.");
        item.setImgid("http://images.example/frame/5440d29d69401b312beb5e13");
        item.setPkgName("com.androidesk.lwp.mofashizhong");
        item.setPreview("http://images.example/preview/5440d29d69401b312beb5e13");
        item.setRank(4.2);
        push.setItemBean(item);
        return push;
    }

    private PushBean newBannerBean(){
        PushBean push = new PushBean();
        push.setId("54803dffb918ab4c702e426a");
        push.setType("banner");
        push.setDesc("test push api banner");
        push.setImg("http://images.example/push/54803dffb918ab4c702e426a");
        ItemBean item = new ItemBean();
        item.setId("5440d29d69401b312beb5e13");
        item.setEname("Magic Clock");
        item.setDesc("Magical retro clock will release Shiny particles in every integral point.");
        item.setImgid("http://images.example/frame/5440d29d69401b312beb5e13");
        item.setPkgName("com.androidesk.lwp.mofashizhong");
        item.setPreview("http://images.example/preview/5440d29d69401b312beb5e13");
        item.setRank(4.2);
        push.setItemBean(item);
        return push;
    }

    private void downloadImg() {
        // Captured before the thread starts, so a later change to mPushBean does not change which
        // URL this thread fetches or which push it notifies.
        final PushBean pushBean = mPushBean;
        final String imgUrl = mPushBean.getImg();

        new Thread() {
            @Override
            public void run() {
                super.run();
                // Blocking network call; a null result sends no message, so that push never
                // produces a notification.
                byte[] b = NetUtil.downloadFile(GCMIntentService.this, imgUrl);
                LogUtil.e(this, "b = " + b);
                if (b != null) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("BitmapByte", b);
                    message.setData(bundle);
                    message.what = HANDLER_DOWNLOAD_IMG;
                    // Carrying the push in msg.obj ties each notification to its own download.
                    message.obj = pushBean;
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    private void sendNotify(PushBean bean, Bitmap bitmap) {
        getNotificationAdapter().sendNotification(bean, bitmap);
    }


    @Override
    protected void onDeletedMessages(Context context, int total) {
        LogUtil.i(this, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        LogUtil.i(this, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        LogUtil.i(this, "Received recoverable error: " + errorId);
        // Leaves the retry decision to GCMBaseIntentService and only logs the error id.
        return super.onRecoverableError(context, errorId);
    }
}

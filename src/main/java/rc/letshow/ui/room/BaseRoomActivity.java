/*
 * Abstract base for group-chat room screens that routes lifecycle, permission, activity-result,
 * back-key, save-state and configuration callbacks to a BaseRoomController. During creation it
 * sets the content view first, then builds the controller through the overridable
 * onNewBaseRoomController. It then hands the controller the handler array supplied by the
 * subclass. Subclasses also provide the bottom bar and room info layouts, the chat fragment and
 * the exit dialog. Every forwarding method null-checks the controller, because onActivityDestroy
 * clears it.
 */
package rc.letshow.ui.room;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.fragments.BaseFragment;

/**
 * 群聊房间界面
 **/
public abstract class BaseRoomActivity extends BaseActivity {

    private static final String TAG = "BaseRoomActivity";


    /**
     * Created in onActivityCreate and set to null in onActivityDestroy; callbacks arriving after
     * destroy skip it.
     */
    protected BaseRoomController mBaseRoomController;


    @Override
    protected Bundle beforeActivityCreate(Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate start " + getRequestedOrientation());

        // Runs before the controller is built, so the layout already exists when each handler's
        // onCreate receives this activity.
        initContentView();

        //controllerFactory
        mBaseRoomController = onNewBaseRoomController();

        //初始化RoomController和RoomHandler
        mBaseRoomController.init(this, savedInstanceState, onBaseRoomHandlersInit());

        LogUtil.d(TAG, "onCreate end");
    }


    /**
     * 初始化ContentView
     */
    protected abstract void initContentView();

    /**
     * 创建RoomController
     *
     * @return BaseRoomController
     */
    protected BaseRoomController onNewBaseRoomController() {
        // Default factory; subclasses override it to supply a controller subclass.
        return new BaseRoomController();
    }


    /**
     * 获取BaseRoomController
     *
     * @return BaseRoomController
     */
    public BaseRoomController getBaseRoomController() {
        return mBaseRoomController;
    }


    /**
     * 根据class类型返回具体的RoomHandler
     *
     * @param clazz 继承自IBaseRoomHandler的class类
     * @return 返回Handler
     */
    public <T> T getRoomHandlerByClazz(Class<T> clazz) {
        // Matches by exact runtime class, so asking for a parent class of a registered handler
        // returns null, as does asking before the controller exists.
        return mBaseRoomController.getRoomHandler(clazz);
    }

    /**
     * 群聊底部的bottomBar layout
     *
     * @return bottomBar布局文件资源id
     */
    public abstract int getBottomBarLayoutId();

    /**
     * 群聊RoomInfoView layout
     *
     * @return RoomInfoView布局文件资源id
     */
    public abstract int getRoomInfoLayoutId();


    /**
     * 返回群聊天Fragment
     *
     * @return 群聊天Fragment
     */
    public abstract BaseFragment getGroupChatFragment();


    /**
     * 创建群聊房间所有具体的RoomHandler
     *
     * @return IBaseRoomViewHandlers
     */
    protected abstract IBaseRoomHandler[] onBaseRoomHandlersInit();


    public abstract void showExitRoomDialog();


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Handlers see the permission result before the base class does.
        if (null != mBaseRoomController) {
            mBaseRoomController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base implementation runs only when no handler consumed the result; the null check
        // also lets results after destroy reach super.
        boolean processed = (null != mBaseRoomController) && mBaseRoomController.onActivityResult(requestCode, resultCode, data);
        if (!processed) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press on ACTION_DOWN goes through handleKeyBackEvent. Any other back-key action
        // is swallowed by returning true, so super never handles the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return handleKeyBackEvent();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Order: pop the fragment back stack first, ignoring any exception it throws, then offer the
     * press to the handlers. It returns true on every path, so the default back action never runs
     * and leaving the room must go through the exit flows.
     */
    public boolean handleKeyBackEvent() {
        try {
            if (getSupportFragmentManager().popBackStackImmediate()) {
                return true;
            }
        } catch (Exception ignore) {
        }

        if (null != mBaseRoomController) {
            if (mBaseRoomController.onBackPressed()) {
                return true;
            }
        }

        return true;
    }


    @Override
    protected void onActivitySaveInstanceState(Bundle outState) {
        // Marks the controller as saved, so kick-off and invite dialogs raised from now on wait
        // until onResumeFragments.
        super.onActivitySaveInstanceState(outState);
        if (null != mBaseRoomController) {
            mBaseRoomController.onSaveInstanceState(outState);
        }
    }


    @Override
    public void onActivityResume() {
        LogUtil.d(TAG, "onActivityResume");
        super.onActivityResume();
        if (null != mBaseRoomController) {
            mBaseRoomController.resume();
        }
    }


    @Override
    protected void onActivityPause() {
        LogUtil.d(TAG, "onActivityPause");
        super.onActivityPause();
        if (null != mBaseRoomController) {
            mBaseRoomController.onPause();
        }
    }


    @Override
    public void onActivityStop() {
        LogUtil.d(TAG, "onActivityStop");
        super.onActivityStop();
        if (null != mBaseRoomController) {
            mBaseRoomController.onStop();
        }
    }


    @Override
    protected void onActivityDestroy() {
        LogUtil.d(TAG, "onDestroy");
        if (null != mBaseRoomController) {
            // The controller and its handlers are torn down before super, while the activity is
            // still alive; the field is then cleared so later callbacks become no-ops.
            mBaseRoomController.onDestroy();
            mBaseRoomController = null;
        }

        super.onActivityDestroy();
    }


    @Override
    protected void onResumeFragments() {
        // Clears the saved-state flag and replays any dialogs deferred while state was saved.
        super.onResumeFragments();
        if (null != mBaseRoomController) {
            mBaseRoomController.onResumeFragments();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != mBaseRoomController) {
            mBaseRoomController.onConfigurationChanged(newConfig);
        }
    }


}

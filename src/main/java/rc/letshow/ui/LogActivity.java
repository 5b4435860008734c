/*
 * Shows the stored exception log in a text view, with buttons to upload it, clear the view or go
 * back, and reports the upload result in a toast.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.util.ExceptionLogUtil;

public class LogActivity extends BaseActivity implements View.OnClickListener, HttpJsonTask.HttpResponseHandler{

	private Holder holder;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes ahead of
		// setContentView.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.log_main);
		// bindView creates the holder that the listener and data steps read, so it must run first.
		bindView();
		bindListener();
		bindData();
	}
	
	

	@Override
	protected boolean isNeedRcServiceStarted() {
		return false;
	}



	public void bindListener() {
		holder.backBtn.setOnClickListener(this);
		holder.uploadBtn.setOnClickListener(this);
		holder.clearBtn.setOnClickListener(this);
	}

	private void bindView() {
		holder = new Holder();
		holder.backBtn = (ImageButton) findViewById(R.id.btn_back);
		holder.log = (TextView) findViewById(R.id.logContent);
		holder.uploadBtn = (Button) findViewById(R.id.uploadBtn);
		holder.clearBtn = (Button) findViewById(R.id.clearBtn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.uploadBtn:
			ExceptionLogUtil.uploadLogToServer(this);
			break;
		case R.id.clearBtn:
			// Clears only the text on screen; the stored log is not touched here.
			holder.log.setText("");
			break;

		default:
			break;
		}
	}

	class Holder {
		public ImageButton backBtn;
		public TextView log;
		public Button uploadBtn;
		public Button clearBtn;
	}

	public void bindData() {
		holder.log.setText(ExceptionLogUtil.getLog());
	}



	@Override
	public void onHttpTaskResponse(int taskID, int request, JSONObject response) {
		try {
			// Only a result of 0 gives feedback; any other value is ignored, and a missing or
			// malformed result shows the failure toast.
			int i = response.getInt("result");
			if(i == 0) {
				ExceptionLogUtil.log("数据上报成功");
				Toast.makeText(this, "日志上报成功", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			Toast.makeText(this, "运行日志上传失败", Toast.LENGTH_SHORT).show();
			ExceptionLogUtil.logException(e);
		}
	}

}

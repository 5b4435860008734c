/*
 * Queues SpiritRunner jobs and plays them one at a time on the single attached SpiritView. trigger
 * takes runners from the front of the queue until one's onInitSpiritView returns true, then starts
 * the view. When the view reports onStop, that runner is told it finished, the sprite cache index
 * is rewound and the next runner is tried. Sprites from getSpiritCacheInstance are reused from run
 * to run.
 */
package rc.letshow.AnimationHelper;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.common.utils.LogUtil;

/**
 * 精灵管理类
 */
public class SpiritRunnerManager {
	public final static String TAG = "SpiritRunnerManager";

	public interface SpiritRunner {
		/**
		 * Returning false makes the manager skip this runner and try the next one; returning true
		 * makes it start the view for this runner.
		 */
		boolean onInitSpiritView(SpiritRunnerManager menager, SpiritView spiritView);
		void onSpiritAnimationFinished(SpiritView spiritView);
		void onSpiritAnimationStopUnExpect(SpiritView spiritView);
	}

	protected SpiritView _spiritView;
	protected List<SpiritRunner> _SpiritRunners = new ArrayList<>();
	protected SpiritRunner _curRunner;

	// 缓存的精灵对象，供重复使用
	protected List<Spirit> _SpiritCache = new ArrayList<>();
	// 下一个可用的缓存精灵的索引
	protected int _curSpiritCacheIndex;

	public void attachSpiritView(SpiritView spiritView)
	{
		LogUtil.d(TAG, "attachSpiritView:%s", spiritView == null ? "null" : "ok");
		_spiritView = spiritView;
		if (_spiritView == null)
		{
			return;
		}

		_spiritView.setSpiritListener(new SpiritView.SpiritListener() {
			@Override
			public void onStart(SpiritView v) {

			}

			@Override
			public void onStop(SpiritView v) {
				// Rewinding to zero lets the next run reuse the same Spirit objects from the start
				// of the cache.
				_curSpiritCacheIndex = 0;
				if (null != _curRunner) _curRunner.onSpiritAnimationFinished(v);
				trigger();
			}

			// 这个回调会在精灵View的线程里执行
			@Override
			public void onStopUnExpect(SpiritView v)
			{
				if (null != _curRunner) _curRunner.onSpiritAnimationStopUnExpect(v);
			}
		});
	}

	public void clear()
	{
		_SpiritCache.clear();
		_SpiritRunners.clear();
		_curSpiritCacheIndex = 0;
	}

	public void stop()
	{
		_spiritView.stop();
	}

	/**
	 * Ignored until a view is attached; while an animation is running, trigger returns early, so
	 * the runner waits for the current run's onStop.
	 */
	public void pushRunner(SpiritRunner spiritRunner) {
		if (_spiritView == null)
		{
			return;
		}
		_SpiritRunners.add(spiritRunner);
		trigger();
	}

	public void pushRunnerAtFront(SpiritRunner spiritRunner)
	{
		if (_spiritView == null)
		{
			return;
		}

		// Index 0 makes it run before the other queued runners, but not before one that is already
		// playing.
		_SpiritRunners.add(0, spiritRunner);
		trigger();
	}

	public Spirit getSpiritCacheInstance()
	{
		// Adds a new sprite only when every cached one has already been handed out in this run;
		// each result is reset before it is returned.
		if (_SpiritCache.size() <= _curSpiritCacheIndex)
		{
			_SpiritCache.add(new Spirit());
		}

		Spirit result = _SpiritCache.get(_curSpiritCacheIndex);
		++_curSpiritCacheIndex;
		result.reset();
		return result;
	}

	protected void trigger()
	{
		if (_spiritView.isAnimationRunning())
		{
			LogUtil.d(TAG, "trigger,spiritView isAnimationRunning");
			return;
		}

		if (_SpiritRunners.isEmpty())
		{
			if (_spiritView.getVisibility() == View.VISIBLE)
			{
				_spiritView.setVisibility(View.INVISIBLE);
			}
			LogUtil.d(TAG, "trigger,no spiritRunners,hide spiritView");
			return;
		}

		if (_spiritView.getVisibility() != View.VISIBLE)
		{
			_spiritView.setVisibility(View.VISIBLE);
			LogUtil.d(TAG, "trigger,spiritRunners found,show spiritView");
		}

		while (!_SpiritRunners.isEmpty())
		{
			_curRunner = _SpiritRunners.remove(0);
			// Each runner is removed before it is asked, so a runner that declines is dropped and
			// not retried.
			if (_curRunner.onInitSpiritView(this, _spiritView))
			{
				LogUtil.d(TAG, "trigger,spiritRunners begin..");
				_spiritView.start();
				// 	界面初始化完成以后，在这里通过调用SpiritView.start来开始动画
				// 	如果返回False,则这个观察者已经被取消,自动到下一个观察者
				return;
			}
			else
			{
				LogUtil.d(TAG, "onInitSpiritView failed,maybe disabled,try next item");
			}
		}

		// Reached only when every queued runner declined, so the view is hidden just as it is for
		// an empty queue.
		if (_spiritView.getVisibility() == View.VISIBLE)
		{
			_spiritView.setVisibility(View.INVISIBLE);
		}
	}
}

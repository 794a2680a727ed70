package com.mirovio.check.checking;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirovio.check.R;
import com.mirovio.check.base.BaseActivity;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.bean.CheckingNotifyBean;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.bean.TaskListBean;
import com.mirovio.check.checking.value.NumBean;
import com.mirovio.check.checking.value.RecycleAdapter_Value;
import com.mirovio.check.customerview.CicleButton.CustomStatusView;
import com.mirovio.check.customerview.mark.FinishEvent;
import com.mirovio.check.customerview.mark.MarkOperaView;
import com.mirovio.check.customerview.mark.MarkThView;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.customerview.mark.NumEvent;
import com.mirovio.check.net.ObserverImp;
import com.mirovio.check.net.RequestService;
import com.mirovio.check.net.RetrofitHelp;
import com.mirovio.check.utils.ToastUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.greenrobot.eventbus.EventBus;

public class CheckingActivity extends BaseActivity implements View.OnClickListener {
	private ArrayList<CheckingBean> list_checking = new ArrayList<>();
	private RecycleAdapter_Check adapter_check;
	private RecycleAdapter_Value adapter_values;

	private RelativeLayout rl_load;
	private ImageView iv_load;
	private MarkOperaView markOperaView;
	private RecyclerView rv_check;
	private RelativeLayout rl_right;
	private RelativeLayout iv_menu,dialog_yichang;
	private View dialog_menu;
	private boolean isLimit = false;
	private int nowCheckedCount,nowTotal;//已阅数量+当前位置  总数
	private CountDownTimer timer;
	private View rl_submit, view_match;
	private TextView tv_submit, tv_fail;
	private CustomStatusView bt_procicle;
	private boolean isCantoSubmit = true;
	private ImageView iv_singleValue;
	private ArrayList<NumBean> list_num = new ArrayList<>();

	private RecyclerView.OnScrollListener scrollListener;
	private MarkThView markTh;
	private int lastId = -1;//记录加载完成时当前卷的id

	private AppCompatSeekBar seekBar;

	private PreferenceBean preferenceBean;
	private TaskListBean taskBean;

	private Timer timer_dismissViewMatch;
	private MyTask task_dismissViewMatch;

	private static final int length = 5;


	/**
	 * 提交异常卷
	 *
	 * @param exceptionTypes
	 *            异常类型
	 */
	private void toPutexception(final String exceptionTypes) {
		RetrofitHelp.createAPI(RequestService.class)
				.toPutexception(taskBean.getRu(), taskBean.getExamGuid(), taskBean.getKm(), taskBean.getTh(),
						list_checking.get(getNowPosition()).getGuid(), taskBean.getTeacherGuid(), taskBean.getYjType(), exceptionTypes)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.compose(this.<Object> bindToLifecycle())
				.subscribe(new ObserverImp<Object>(CheckingActivity.this ,true) {
					@Override
					public void _onSuccess(Object t) {
						ToastUtil.toast(activity, "提交成功");
						dialog_yichang.setVisibility(View.GONE);
						cancelPopWindow();
						//该卷已阅，已阅数量减一
						if (list_checking.get(getNowPosition()).isMarked()) {
							nowCheckedCount--;
						}
						// Never drops below zero: with nowTotal at 1 the result is 0, not -1.
						nowTotal = nowTotal - 1 > 0 ? nowTotal - 1 : 0;
						if (!preferenceBean.isDynamic()) {//如果不是动态任务
							// For a non-dynamic task the total must stay at least one past the
							// checked count. With 5 checked and a total of 4, it becomes 6.
							nowTotal = Math.max(nowTotal, nowCheckedCount + 1);
						}
						setTvIndex();//显示阅卷进度控件
						//更改list
						list_checking.remove(getNowPosition());


						seekBar.setMax(list_checking.size());
						seekBar.setProgress(getCheckedCount());
						// Resetting first makes the next call differ from the current value, so
						// the bar is updated even when the count is unchanged.
						seekBar.setSecondaryProgress(-1);
						seekBar.setSecondaryProgress(getCheckedCount());

						adapter_check.notifyDataSetChanged();
						setRecycleScorllEnable(true);
						if (getNowPosition()<list_checking.size()) {//当前位置仍小于list总数
							rv_check.scrollToPosition(getNowPosition());
							// scrollToPosition does not report an idle scroll state, so the
							// listener is called by hand to refresh state for the paper now shown.
							scrollListener.onScrollStateChanged(rv_check, RecyclerView.SCROLL_STATE_IDLE);
						}else if (list_checking.size() == 0) {
							//阅卷完成
							ToastUtil.toast(activity, "阅卷任务已完成");
							onBackPressed();
						}else if (getNowPosition() > list_checking.size()-1) {//当前位置超出list，回到最后一张
							rv_check.scrollToPosition(list_checking.size() - 1);
							// Posted so the scroll to the last item is applied before the listener
							// runs and the position is read.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									scrollListener.onScrollStateChanged(rv_check, RecyclerView.SCROLL_STATE_IDLE);
									// When nothing is left unchecked and the last paper is shown,
									// leave for the task list or show the completion dialog.
									if (getNotCheckedCount() == 0&&getNowPosition()==list_checking.size()-1) {
										if (!isReview1FromH5())
											toTasksList_0(false, true);
										else
											showDialogComplete();
									}
								}
							});
						}
					}

					@Override
					public void _onFail(String msg, int code) {

					}
				});
	}

	@SuppressLint("StaticFieldLeak")
	private void toSubmit() {
		if (isLimit)
			return;

		final List<CheckingBean.ScoresBean> list_nowscores = markTh.getList();
		// Any empty score aborts before the busy state or any view is touched.
		for (int i = 0; i < list_nowscores.size(); i++) {
			if (TextUtils.isEmpty(list_nowscores.get(i).getSelf())) {
				Log.i("== toSubmit", "分值为空！！！！");
				return;
			}
		}
		if (!isCantoSubmit) {
			return;
		}
		// Blocks a second submit until the request succeeds or fails. Both callbacks set it back
		// to true.
		isCantoSubmit = false;
		markOperaView.switchPaint(false);
		bt_procicle.setVisibility(View.VISIBLE);
		bt_procicle.loadLoading();
		// Commits the pending number selection before the scores are sent.
		sureNum();
		EventBus.getDefault().post(new CheckingNotifyBean("paperSubmit"));
		final MarkView nowMarkView = getNowMarkView();
		if (nowMarkView == null)
			return;
		final String str_marks = nowMarkView.saveData();
		//合并
		Bitmap bitmap = null;
		// A merged image is built only when marks exist, at the photo's original size. Otherwise
		// the bitmap stays null, doInBackground returns null and no file part is sent.
		if (!TextUtils.isEmpty(str_marks)) {
			bitmap = Bitmap.createBitmap(nowMarkView.getPhotoView().getmOriginalWidth(),
					nowMarkView.getPhotoView().getmOriginalHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			nowMarkView.getPhotoView().canvasMark(canvas, nowMarkView.analysis(str_marks));

		}

		// PNG encoding runs off the main thread. onPostExecute runs back on the main thread, where
		// the views and lists are used.
		new AsyncTask<Bitmap, Void, byte[]>() {
			@Override
			protected byte[] doInBackground(Bitmap... params) {
				if (params.length != 1 || params[0] == null) {
					return null;
				}
				ByteArrayOutputStream baos = null;
				try {
					// 转为PNG字节
					baos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument of 100 has no effect.
					params[0].compress(Bitmap.CompressFormat.PNG, 100, baos);
					return baos.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Util.closeQuietly(baos);
				}
				return null;
			}

			@Override
			protected void onPostExecute(byte[] bytes) {
				JsonArray array = new JsonArray();
				JsonArray array1 = new JsonArray();

				String str_th = "";
				for (int i = 0; i < list_nowscores.size(); i++) {
					CheckingBean.ScoresBean bean = list_nowscores.get(i);
					Log.i("== markTh", bean.toString());
					String self = bean.getSelf();
					if (TextUtils.isEmpty(self))
						self = "";
					array.add(self);

					if (list_nowscores.size() == 1)
						str_th += bean.getTh();
					else
						str_th += bean.getTh()+";";


					JsonObject tags = new JsonObject();
					JsonArray array2 = new JsonArray();
					try {
						// Every score gets a tags entry, with an empty "tag" array when it has
						// none, so the "tags" array lines up with "scores" one to one.
						if (bean.getTags() != null && bean.getTags().size() != 0) {
							for (int i2 = 0; i2 < bean.getTags().size(); i2++) {
								array2.add(bean.getTags().get(i2));
							}
							tags.add("tag", array2);
							tags.addProperty("th", bean.getTh());
							array1.add(tags);
						} else {
							tags.add("tag", array2);
							tags.addProperty("th", bean.getTh());
							array1.add(tags);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
				// The position is captured now, so the callbacks update the paper that was
				// submitted even if the user scrolls meanwhile.
				final int submitPostion = getNowPosition();
				builder.addFormDataPart("scores", array.toString());

				builder.addFormDataPart("tags", array1.toString());
				builder.addFormDataPart("th", taskBean.getTh());
				if (!TextUtils.isEmpty(str_marks))
					builder.addFormDataPart("marks", str_marks);
				builder.addFormDataPart("teacherGuid", taskBean.getTeacherGuid());
				builder.addFormDataPart("ru", taskBean.getRu());
				builder.addFormDataPart("examGuid", taskBean.getExamGuid());
				builder.addFormDataPart("regionGuid", list_checking.get(submitPostion).getGuid());
				builder.addFormDataPart("yjType", taskBean.getYjType());
				builder.addFormDataPart("km", taskBean.getKm());

				// The image is attached only when encoding succeeded and marks were drawn.
				if (bytes != null && !TextUtils.isEmpty(str_marks)) {
					builder.addFormDataPart("file", "marksPicture.png",
							RequestBody.create(MediaType.parse("multipart/form-data"), bytes));
				}

				List<MultipartBody.Part> parts = builder.build().parts();
				final String finalStr_marks = str_marks;

				view_match.setVisibility(View.VISIBLE);
				RetrofitHelp.createAPI(RequestService.class)
						.toSubmit(parts)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.compose(CheckingActivity.this.<Object> bindToLifecycle())
						.subscribe(new ObserverImp<Object>(CheckingActivity.this, tv_submit, bt_procicle) {
							@Override
							public void _onSuccess(Object t) {
								isCantoSubmit = true;

								try {
									// Read before setMarked(true). Only a first-time submit raises
									// the checked count; a resubmit leaves it unchanged.
									final boolean isMarked = list_checking.get(submitPostion).isMarked();
									list_checking.get(submitPostion).setMarks(finalStr_marks);//设值
									list_checking.get(submitPostion).setScores(list_nowscores);//设值
									list_checking.get(submitPostion).setMarked(true);

									seekBar.setSecondaryProgress(-1);
									seekBar.setSecondaryProgress(getCheckedCount());
									if (!isMarked) {//提交的时候，该位置未被打分才判断
										seekBar.setProgress(getCheckedCount());
										nowCheckedCount++;
										if (!preferenceBean.isDynamic()) {//如果不是动态任务
											nowTotal = Math.max(nowTotal, nowCheckedCount + 1);
										}
										setTvIndex();
									}

									judgeAllowLoadMore();

									tv_submit.setVisibility(View.GONE);
									// The listener is set before loadSuccess() so the reorder runs
									// when the success animation ends.
									bt_procicle.setSubmitAnimListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator animation) {
											super.onAnimationEnd(animation);
											rl_submit.setVisibility(View.INVISIBLE);
											reOrderImgList(submitPostion, isMarked);
										}
									});
									bt_procicle.loadSuccess();
								} catch (Exception e) {
									e.printStackTrace();
									view_match.setVisibility(View.GONE);
								}
							}

							@Override
							public void _onFail(String msg, int code) {
								isCantoSubmit = true;
								view_match.setVisibility(View.GONE);
								tv_submit.setVisibility(View.VISIBLE);
								bt_procicle.setVisibility(View.INVISIBLE);
							}
						});
			}
		}.execute(bitmap);
	}

	/**
	 * 按下时停止计时，抬起时重新计时
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touching stops the hide timer; lifting the finger starts a fresh 3 second countdown.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				stopTimer();
				break;
			case MotionEvent.ACTION_UP:
				startTimer();
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void initTimer() {
		task_dismissViewMatch = new MyTask();//任务
		timer_dismissViewMatch = new Timer();//计时器
	}

	/**
	 * A new Timer and task are made each time, because a cancelled Timer or an already scheduled
	 * TimerTask cannot be scheduled again.
	 */
	private void startTimer() {
		initTimer();
		try {
			// First run after 3000 ms. The task stops the timer itself, so in effect it runs once.
			timer_dismissViewMatch.schedule(task_dismissViewMatch, 3000, 3000);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void stopTimer() {
		if (timer_dismissViewMatch != null) {
			timer_dismissViewMatch.cancel();
		}
	}


	// 隐藏view_match并停止计时
	class MyTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the timer's thread, so the view is changed on the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						view_match.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					stopTimer();
				}
			});
		}
	}

	private void LogList(String arg) {
		for (int i = 0; i < list_checking.size(); i++) {
			Log.i("== list", arg + "  " + list_checking.get(i).toString());
		}
	}

	/**
	 * 清除选中并刷新
	 */
	public void clearCheckedShow() {
		adapter_values.clearChecked();
		adapter_values.notifyDataSetChanged();
	}

	/**
	 * 传入小题号，返回目标小题类型：只有一个小题为1，最后一个小题为2，否则为0
	 */
	public int getThType(String scopesBeanTh) {
		if (!TextUtils.isEmpty(scopesBeanTh) && preferenceBean != null && preferenceBean.getScopes() != null) {
			if (preferenceBean.getScopes().size() == 1)
				return 1;
			else if (preferenceBean.getScopes().size() > 1 && TextUtils.equals(scopesBeanTh, preferenceBean.getScopes().get(preferenceBean.getScopes().size() -
					1).getTh())) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Stays -1 until setScale is first called.
	 */
	private float scale = -1;

	public void setScale(float scale) {
		this.scale = scale;
		updateRecycleScorllEnable();
	}

	public float getScale() {
		return this.scale;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer!=null)
			timer.cancel();
		stopTimer();
	}

	private boolean isScreenPort() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private void cancelPopWindow() {
		// Closes the menu only while it is visible.
		if (dialog_menu != null && (dialog_menu.getVisibility() == View.VISIBLE))
			clickPopMenu(false);
	}

	/**
	 * 加载完成
	 */
	private void showPageSuccess() {
		rl_load.setVisibility(View.GONE);
		markOperaView.setVisibility(View.VISIBLE);
		rl_right.setVisibility(View.VISIBLE);
		iv_menu.setVisibility(View.VISIBLE);
		rv_check.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					int i = getNowPosition();//当前位置
					// The list may have shrunk during the 500 ms delay, so the position is
					// bounds-checked before reading the id.
					if (list_checking != null && i <= list_checking.size()-1)//保证position在范围之内
						lastId = list_checking.get(getNowPosition()).getId();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
	}

	private void showPageFail(String msg) {
		iv_load.setImageResource(R.drawable.loadfail);
		if (!TextUtils.isEmpty(msg))
			tv_fail.setText(msg);
	}

	private void sureNum() {
		if (isOnlyOne()) {
			//当前为1
			if (iv_singleValue.getVisibility() == View.VISIBLE) {
				MarkView markView = getNowMarkView();
				if (markView == null)
					return;
				// Only the first selected value counts. With nothing selected, 0 is posted.
				int num = 0;
				for (int i = 0; i < list_num.size(); i++) {
					NumBean bean = list_num.get(i);
					if (bean.select) {
						num += bean.value;
						break;
					}
				}
				EventBus.getDefault().post(new NumEvent(markView.th, String.valueOf(num), true, 1));
			}
		}else {
			markTh.sureNum();
		}
	}

	public void updateRecycleScorllEnable() {
		try {
			MarkView markView = getNowMarkView();
			if (markView==null)
				return;
			double minimumScale = (double) markView.getPhotoView().getInitScale();
			// With an initial scale of 2.0, paging is locked once the scale passes 2.1.
			if (scale>minimumScale*1.05) {//放大到初始大小的1.05以上时禁止滑动
				setRecycleScorllEnable(false);
			} else if (getPaintType() == MarkOperaView.Type.PAINT) {//画笔开启时禁止滑动
				setRecycleScorllEnable(false);
			} else {
				setRecycleScorllEnable(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * 退出activity
	 */

	@Override
	public void onBackPressed() {
		// In landscape the activity first switches to portrait, then finishes and posts
		// FinishEvent 500 ms later.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// 切换为竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					EventBus.getDefault().post(new FinishEvent(code));
				}
			}, 500);

			return;
		}
		finish();
		EventBus.getDefault().post(new FinishEvent(code));
	}




	private boolean thisActivityImgisBig = false;
	private boolean isFirstSetIsBig = true;

	public boolean getIsBig() {
		return thisActivityImgisBig;
	}

	public void setIsBig(boolean big) {
		// Only the first call has any effect; later values are ignored.
		if (isFirstSetIsBig) {
			thisActivityImgisBig = big;
			isFirstSetIsBig = false;
		}
	}

	private void judgeAllowLoadMore() {
	}

	private void setHrl() {
	}

	protected void hideBottomUIMenu() {
	}

}

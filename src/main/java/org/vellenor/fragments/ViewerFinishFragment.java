/*
 * Shows an HTML string in a transparent WebView with JavaScript on and no vertical scrollbar.
 * setDatas stores the markup from a Bundle, and onResume loads it, so it must be set before the
 * fragment resumes for it to appear. WebView timers are paused and resumed along with the
 * fragment.
 */
package org.vellenor.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.vellenor.R;
import org.vellenor.ViewerActivity;
import org.vellenor.utils.Logger;

public class ViewerFinishFragment extends Fragment implements View.OnClickListener {
  public static final String TAG = ViewerFinishFragment.class.getSimpleName();
  private View mRoot;
  private ViewerActivity mViewerActivity;
  /**
   * Starts as "" so a load without setDatas shows a blank page; Bundle.getString returns null when
   * the "html" key is missing.
   */
  private String html = "";
  private WebView webViewFinish;

  public ViewerFinishFragment(){
    super();
  }

  /**
   * インスタンス生成
   * @return
   */
  public static ViewerFinishFragment newInstance() {
    return new ViewerFinishFragment();

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mViewerActivity = (ViewerActivity) getActivity();
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    mRoot = inflater.inflate(R.layout.fragment_viewer_finish, container, false);
    Logger.v("test", "html:"+html);
    // WebView初期化
    webViewFinish = (WebView)mRoot.findViewById(R.id.webViewFinish);
    webViewFinish.getSettings().setJavaScriptEnabled(true);
    webViewFinish.setVerticalScrollBarEnabled(false);// スクロールバーはない
    webViewFinish.setBackgroundColor(Color.TRANSPARENT);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
      // Software rendering is requested only on API levels that have setLayerType.
      webViewFinish.setLayerType(View.LAYER_TYPE_SOFTWARE, null);// ソフトウェア描画にする
    }
    webViewFinish.setOnClickListener(this);

    return mRoot;
  }

  public void onResume() {
    super.onResume();
    webViewFinish.resumeTimers();
    // Reloaded on every resume with a null base URL, so the page reflects the latest setDatas
    // call.
    webViewFinish.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
  }

  public void onPause() {
    super.onPause();
    // pauseTimers affects all WebViews in the process, which is why resumeTimers is called again
    // in onResume.
    webViewFinish.pauseTimers();
  }

  @Override
  public void onClick(View v) {

  }

  /**
   * 引数の設定
   * @param b
   */
  public void setDatas(Bundle b) {
    if(b != null) {
      html = b.getString("html");
    }
  }

}

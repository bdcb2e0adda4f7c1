package uk.co.braratra.android.library.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;

import javax.inject.Inject;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.server.job.purchase.SDICompletePaypalPurchaseJob;
import uk.co.braratra.android.library.eo.server.job.purchase.SDIGetPaypalCheckoutUrlJob;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.util.SDIShopUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

/**
 * Handles a paypal payment. Retained so that tasks and webviews will retain their state.
 */
public class SDIShopPurchasePaypalFragment extends SDIBaseDaggerFragment {

  /////////////////////////////////////////
  // Instance fields
  ////////////////////////////////////////

  @Inject
  SDIApplicationModel mModel;
  @Inject
  Serializer mSerializer;
  @Inject
  RequestQueue mRequestQueue;
  private WebView webView;
  private TextView statusText;
  private Button actionButton;
  private boolean viewReady;
  private String checkoutUrl;

  /**
   * The basket that is being checked out.
   */
  private SDIBasket basket;
  private GetPaypalCheckoutUrlAsyncTask checkoutUrlTask;
  private ConfirmPaypalPaymentAsyncTask confirmTask;
  private FragmentListener listener;
  private FragmentState state = FragmentState.INITIAL;


  /////////////////////////////////////////////////
  // Lifecycle methods
  ////////////////////////////////////////////////

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setupWebView();
    actionButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        retryCheckout();

      }
    });
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The instance is retained so that the running tasks and the WebView survive configuration
    // changes.
    setRetainInstance(true);
    // The host activity must implement FragmentListener, or this cast throws.
    listener = (FragmentListener) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_shop_purchase_external, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (webView != null) {
      webView.stopLoading();
    }
    if (checkoutUrlTask != null) {
      checkoutUrlTask.cancel(true);
    }
    if (confirmTask != null) {
      confirmTask.cancel(true);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // if the basket has been set before the fragment started running to the screen, kick into life the checkout system
    if (basket != null && state.equals(FragmentState.INITIAL)) {
      startCheckout();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    webView = (WebView) getView().findViewById(R.id.webview);
    statusText = (TextView) getView().findViewById(R.id.text_status);
    statusText.setText(String.format(getString(R.string.error_paypal_is_slow_format), getString(R.string.app_seller)));
    actionButton = (Button) getView().findViewById(R.id.button_action);
    viewReady = true;
  }

  //////////////////////////////////////////////////
  // Util methods
  ////////////////////////////////////////////////


  private void loadCheckoutUrl(String checkoutUrl) {
    this.checkoutUrl = checkoutUrl;
    setState(FragmentState.SHOWING_CHECKOUT);
    webView.loadUrl(this.checkoutUrl);
  }

  /**
   * Called when a confirmation result has been retrieved (not necessarily successfully).
   *
   * @param result
   */
  private void handleConfirmResult(SDICompletePaypalPurchaseJob.Result result) {
    final String error;
    // A null result maps to -1, which lands in the default branch.
    int resultCode = result != null ? result.getCode() : -1;

    switch (resultCode) {

      case 204:
        listener.onPurchaseError(getString(R.string.error_purchase_fail), 0, true);
        // result cannot be null here, because only a non-null result produces the code 204.
        error = "failed to confirm payment: " + result.getCode();
        break;

      case 202:
      case 201:
        Toast.makeText(getActivity(), R.string.error_purchase_unavailable, Toast.LENGTH_LONG).show();
        // 201 and 202 show the same toast twice, once here and once inside abortPurchase.
        abortPurchase(false);
        error = "purchase invalid: " + result.getCode();
        break;

      default:
        setState(FragmentState.CONFIRM_ERROR);
        error = "failed to confirm payment: " + (result != null ? result.getCode() : "");
        break;
    }
    SDIUiShopUtil.reportPurchaseError(getActivity(), basket, error);
    JSALogUtil.logError(error);
  }

  /**
   * Provides the basket that is being checked out. This fragment retains state over lifecycles; this
   * method ensures that the basket state is consistent with any existing tasks.
   *
   * @param basket
   */
  public void setBasket(SDIBasket basket) {
    if (basket == null) {
      throw new NullPointerException("basket cannot be null");
    }

    // if the basket being set is this basket, do not take action.
    if (basket == this.basket) {
      return;
    }
    this.basket = basket;

    // revert the fragment to the initial state for checking out.
    setState(FragmentState.INITIAL);

    // attempt to stop any in-progress calls.
    if (webView != null) {
      webView.stopLoading();
    }
    if (checkoutUrlTask != null) {
      checkoutUrlTask.cancel(true);
    }
    if (confirmTask != null) {
      confirmTask.cancel(true);
    }

    // if the view has been created but the checkout hasn't started yet, kick it in to life
    if (viewReady) {
      startCheckout();
    }
  }

  /**
   * Called when a payment checkout url result has been retrieved. The result may have failed, as such
   * this method will present the failure to the user in a friendly way, and generate an error report.
   *
   * @param result a potentially successful checkout url result
   */
  private void handleCheckoutUrlResult(SDIGetPaypalCheckoutUrlJob.Result result) {
    int resultCode = result != null ? result.getCode() : -1;
    final String error;
    switch (resultCode) {
      case 201:
      case 202:
        abortPurchase(false);
        break;
      case 203:
        listener.onPurchaseError(getString(R.string.error_purchase_processing),
                                        0,
                                        true);
        break;
      case 204:
        listener.onPurchaseError(getString(R.string.error_purchase_fail),
                                        0,
                                        true);
        break;
      default:
        setState(FragmentState.CHECKOUT_LOAD_ERROR);
        break;
    }
    // Every outcome is reported and logged as an error, including the abort codes.
    error = "failed to load checkout: " + (result != null ? result.getCode() : "");
    SDIUiShopUtil.reportPurchaseError(getActivity(), basket, error);
    JSALogUtil.logError(error);
  }

  private void setState(FragmentState state) {
    if (state == null) {
      throw new NullPointerException("state cannot be null");
    }
    // Setting the same state again is ignored, so the views are not refreshed and onRetryShown is
    // not fired twice.
    if (state.equals(this.state)) {
      return;
    }
    this.state = state;
    updateViews();
  }

  /**
   * Inform any listeners that the purchasing process should be aborted.
   */
  private void abortPurchase(boolean cancelled) {
    setState(FragmentState.ABORTED);
    Toast.makeText(getActivity(), R.string.error_purchase_unavailable, Toast.LENGTH_LONG).show();
    listener.onPurchaseAborted(cancelled);
  }

  /**
   * Sets the web view up, when this method is called the web view is ready for use.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView() {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        // Page loads are ignored outside SHOWING_CHECKOUT, so redirects seen while confirming do
        // not trigger anything again.
        if (state != FragmentState.SHOWING_CHECKOUT) {
          return;
        }
        // Matching is by substring and checked in this order, so a URL containing both "return"
        // and "cancel" counts as a return.
        if (url.contains("return")) {
          confirmPayment(url);
        } else if (url.contains("cancel")) {
          onCheckoutCancelled();
        } else if (url.contains("failure")) {
          showCheckoutError();
        }
      }
    });
  }

  /**
   * Called when the user has completed the paypal web form and is being sent back to the
   * checkout confirmation webpage.
   *
   * @param returnUrl a return url containing a payerid and token
   */
  private void confirmPayment(String returnUrl) {
    Uri uri = Uri.parse(returnUrl);
    String token = uri.getQueryParameter("token");
    // Either parameter may be null if it is absent from the URL; both are passed on unchanged.
    String payerId = uri.getQueryParameter("PayerID");


    setState(FragmentState.CONFIRMING);
    confirmTask = new ConfirmPaypalPaymentAsyncTask(this, basket.getId(), token, payerId);
    confirmTask.execute();
  }

  private void updateViews() {
    // Changes of state made before the view exists are applied only on the next update after
    // viewReady.
    if (!viewReady || !isAdded()) {
      return;
    }
    webView.setVisibility(state.equals(FragmentState.SHOWING_CHECKOUT) ? View.VISIBLE : View.GONE);
    boolean hasActions = JSAArrayUtil.containsItem(new FragmentState[] {
        FragmentState.CHECKOUT_LOAD_ERROR, FragmentState.CHECKOUT_ERROR, FragmentState.CONFIRM_ERROR
    }, state);

    actionButton.setVisibility(hasActions ? View.VISIBLE : View.GONE);
    if (hasActions) {
      actionButton.setText(R.string.button_retry);
    }
    statusText.setVisibility(hasActions ? View.VISIBLE : View.GONE);
    if (hasActions) {
      statusText.setText(R.string.error_purchase_unavailable);
    }
    if (hasActions) {
      listener.onRetryShown();
    }
  }

  private void startCheckout() {
    // Both callers, onStart and setBasket, check these conditions first, so this only fires on
    // misuse.
    if (basket == null || !viewReady) {
      throw new IllegalStateException("basket or view uninitialised");
    }

    // When the app is ready but no session is active, the checkout is skipped and the purchase is
    // reported as complete.
    if (SDIApplication.isAppReady() && !SDIApplication.isSessionActive()) {
      onPaymentComplete();
      return;
    }

    // check if the state allows us to start; we may be waiting for something else
    //noinspection ConstantConditions
    if (JSAArrayUtil.containsItem(new FragmentState[] {FragmentState.INITIAL, FragmentState.CHECKOUT_LOAD_ERROR, FragmentState.CONFIRM_ERROR}, state)) {
      setState(FragmentState.LOADING_CHECKOUT);
      checkoutUrlTask = new GetPaypalCheckoutUrlAsyncTask(this, basket.getId());

      checkoutUrlTask.execute();
    }
  }

  private void showCheckoutError() {
    JSALogUtil.logError("error showing checkout");
    setState(FragmentState.CHECKOUT_ERROR);
    SDIUiShopUtil.reportPurchaseError(getActivity(), basket, "failed to show checkout");
  }

  private void onCheckoutCancelled() {
    JSALogUtil.logError("error checkout cancelled");
    abortPurchase(true);
  }

  private void onPaymentComplete() {
    JSALogUtil.logError("payment complete");
    setState(FragmentState.COMPLETE);
    SDIUiShopUtil.reportPurchaseSuccess(getActivity(), basket, SDIShopUtil.PaymentAvenue.PAYPAL);
    listener.onPurchaseComplete();
  }

  private void retryCheckout() {
    if (state.equals(FragmentState.CHECKOUT_LOAD_ERROR)) {
      startCheckout();
    } else if (state.equals(FragmentState.CHECKOUT_ERROR)) {
      // A page error reloads the URL already fetched rather than requesting a new one.
      loadCheckoutUrl(checkoutUrl);
    } else if (state.equals(FragmentState.CONFIRM_ERROR)) {
      startCheckout();
    }
  }

  public void onProgressCancelled() {
    JSALogUtil.logError("progress cancelled by user");
    // Cancelling only aborts while the URL is being fetched; once the page shows, the user leaves
    // through the cancel URL.
    if (state.equals(FragmentState.LOADING_CHECKOUT)) {
      abortPurchase(true);
    }
  }


  //////////////////////////////////////////////////
  // Types
  ////////////////////////////////////////////////

  /**
   * Where the checkout stands.
   */
  enum FragmentState {
    INITIAL,
    LOADING_CHECKOUT,
    CHECKOUT_LOAD_ERROR,
    SHOWING_CHECKOUT,
    CHECKOUT_ERROR,
    CONFIRMING,
    CONFIRM_ERROR,
    ABORTED,
    COMPLETE
  }

  /**
   * The host of the checkout, told how it ends.
   */
  public interface FragmentListener {

    /** The purchase failed; the message says why. {@code fatal}: the purchase cannot go on. */
    void onPurchaseError(String message, int code, boolean fatal);

    /** The purchase was given up ({@code cancelled}: by the user). */
    void onPurchaseAborted(boolean cancelled);

    /** A retry is offered. */
    void onRetryShown();

    /** The basket was paid for and bought. */
    void onPurchaseComplete();
  }

  /**
   * Fetches the checkout page of the basket, and shows it or the failure.
   */
  static class GetPaypalCheckoutUrlAsyncTask extends AsyncTask<Void, Void, SDIGetPaypalCheckoutUrlJob.Result> {

    private final SDIShopPurchasePaypalFragment fragment;
    private final String basketId;

    GetPaypalCheckoutUrlAsyncTask(SDIShopPurchasePaypalFragment fragment, String basketId) {
      this.fragment = fragment;
      this.basketId = basketId;
    }

    @Override
    protected SDIGetPaypalCheckoutUrlJob.Result doInBackground(Void... params) {
      return JSABackgroundJob.Helper.runJob(new SDIGetPaypalCheckoutUrlJob(), fragment.getActivity().getApplicationContext(),
                                            SDIGetPaypalCheckoutUrlJob.createArguments(basketId), null, null);
    }

    @Override
    protected void onPostExecute(SDIGetPaypalCheckoutUrlJob.Result result) {
      if (!fragment.isAdded()) {
        return;
      }
      if (result != null && result.isSuccessful()) {
        fragment.loadCheckoutUrl(result.getUrl());
      } else {
        fragment.handleCheckoutUrlResult(result);
      }
    }
  }

  /**
   * Completes the payment the user made on the checkout page, and ends the purchase or shows the
   * failure.
   */
  static class ConfirmPaypalPaymentAsyncTask extends AsyncTask<Void, Void, SDICompletePaypalPurchaseJob.Result> {

    private final SDIShopPurchasePaypalFragment fragment;
    private final String basketId;
    private final String token;
    private final String payerId;

    ConfirmPaypalPaymentAsyncTask(SDIShopPurchasePaypalFragment fragment, String basketId, String token, String payerId) {
      this.fragment = fragment;
      this.basketId = basketId;
      this.token = token;
      this.payerId = payerId;
    }

    @Override
    protected SDICompletePaypalPurchaseJob.Result doInBackground(Void... params) {
      return JSABackgroundJob.Helper.runJob(new SDICompletePaypalPurchaseJob(), fragment.getActivity().getApplicationContext(),
                                            SDICompletePaypalPurchaseJob.createArguments(basketId, token, payerId), null, null);
    }

    @Override
    protected void onPostExecute(SDICompletePaypalPurchaseJob.Result result) {
      if (!fragment.isAdded()) {
        return;
      }
      if (result != null && result.isSuccessful()) {
        fragment.onPaymentComplete();
      } else {
        fragment.handleConfirmResult(result);
      }
    }
  }
}

/*
 * Shows a title and an HTML description in a WebView inside a dialog that back presses and outside
 * taps do not close. newInstance puts the title, the description and a linkify flag into the
 * arguments, and onCreate reads them back. onCreateView binds the views and onViewCreated fills
 * them. The close button dismisses the dialog, and a tapped link opens in an external app.
 */
package com.velralio.contest.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.velralio.R;

public class RulesOrPrizesDialog extends DialogFragment {

    @BindView(R.id.titleHeader) TextView mHeader;
    @BindView(R.id.descriptionWebView) WebView mWebView;

    private Unbinder unbinder;

    private String title;
    private String description;
    private boolean linkify;

    public static RulesOrPrizesDialog newInstance(String title, String description, boolean linkify) {
        RulesOrPrizesDialog fragment = new RulesOrPrizesDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putBoolean("linkify", linkify);
        fragment.setArguments(bundle);
        fragment.setShowsDialog(true);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.MainAppTheme_Dialog);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        description = getArguments().getString("description");
        linkify = getArguments().getBoolean("linkify");
        // Back presses and outside taps then leave the dialog open, and close() dismisses it
        // instead.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rules_and_prizes, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeader.setText(title);
        mWebView.setWebViewClient(webViewClient);

        if (linkify) {
            // The description is parsed as HTML, Linkify.ALL adds link spans for web addresses,
            // emails, phone numbers and map addresses found in its text, and toHtml writes these
            // back as anchors wrapped in a body element.
            SpannableString spannable = new SpannableString(Html.fromHtml(description));
            Linkify.addLinks(spannable, Linkify.ALL);
            description = "<body>" + Html.toHtml(spannable) + "</body>";
        }

        // loadData treats the string as URL-encoded data, so a bare % would start an escape and #
        // would cut off the rest as a fragment. % is replaced first so the %23 produced next is
        // not escaped again: "50% off #1" becomes "50%25 off %231".
        mWebView.loadData(description.replace("%", "%25").replace("#", "%23"), "text/html", "utf-8");
        WebSettings settings = mWebView.getSettings();
        settings.setDefaultFontSize(13);
        settings.setDefaultTextEncodingName("utf-8");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The check covers a view that was never bound, because unbind throws on a second call to
        // the same binding.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @OnClick(R.id.btnClose)
    public void close() {
        dismiss();
    }

    // Links tapped in the web view open in an external app.
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL, including links added by Linkify, goes to an ACTION_VIEW intent, and
            // returning true keeps the WebView from loading it itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link, so the tap does nothing.
            }
            return true;
        }
    };
}

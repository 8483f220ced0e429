/*
 * Builds the about screen: taps lead either to the app's store listing or to an e-mail feedback
 * flow, and the bars are tinted with the host activity's color. onCreateView inflates the layout,
 * attaches the two shared click listeners and styles the promo banner labels with a font from
 * assets. feedback first writes a small device report through putInfoToFile, then looks for an
 * installed mail app and opens a chooser limited to it, with the report attached. The host must be
 * a MainActivityCommon and an AppCompatActivity with a support action bar, because both casts are
 * unchecked.
 */
package ru.evsatix.kiosk.fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.MainActivityCommon;
import ru.evsatix.kiosk.utils.Log;

/**
 * Фрагмент - о программе
 */
public class AboutAppFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_app, container, false);

        final LinearLayout feedbackContainer = view.findViewById(R.id.feedback_container);
        ImageView rate1 = view.findViewById(R.id.rate1);
        ImageView rate2 = view.findViewById(R.id.rate2);
        ImageView rate3 = view.findViewById(R.id.rate3);
        ImageView rate4 = view.findViewById(R.id.rate4);
        ImageView rate5 = view.findViewById(R.id.rate5);

        // Opens the store listing for this app's own package. The market scheme needs the store
        // app, so when no activity handles it the ActivityNotFoundException falls back to the web
        // listing in a browser.
        OnClickListener toAppStoreOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                //из Play market
                Context context = getActivity();
                String appPackageName = context.getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    //или из браузера, если Play market отсутствует на устройстве
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        };

        View aboutImage = view.findViewById(R.id.about_app_icon);
        aboutImage.setOnClickListener(toAppStoreOnClick);

        OnClickListener feedbackClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
            }
        };
        // Ratings split by score: the three lowest stars and the feedback row below open the
        // feedback mail, while four or five stars, like the app icon, lead to the store.
        rate1.setOnClickListener(feedbackClick);
        rate2.setOnClickListener(feedbackClick);
        rate3.setOnClickListener(feedbackClick);
        rate4.setOnClickListener(toAppStoreOnClick);
        rate5.setOnClickListener(toAppStoreOnClick);

        feedbackContainer.setOnClickListener(feedbackClick);

        //BEELINE banner
        final LinearLayout banner = view.findViewById(R.id.ll_beeline_banner);
        if ("beeline".equals("beeline")) {
            banner.setVisibility(View.VISIBLE);
            // The banner opens a fixed external link in whatever app handles ACTION_VIEW for it.
            banner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://app.appsflyer.com/ru.beeline.services?pid=inapp&c=traffictickets"));
                    startActivity(intent);
                }
            });

            TextView tvMyBeeline = view.findViewById(R.id.tv_my_beeline);
            TextView tvDownload = view.findViewById(R.id.tv_download_my_beeline);
            TextView tvApp = view.findViewById(R.id.app_lbl);
            TextView tvRate = view.findViewById(R.id.tv_rate_app);
            TextView tvSupport = view.findViewById(R.id.tv_support);

            // One typeface is created from the app assets and shared by the five labels below
            // instead of being loaded for each view.
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/OfficinaSerifC-Book.otf");

            tvMyBeeline.setTypeface(typeface);
            tvDownload.setTypeface(typeface);
            tvApp.setTypeface(typeface);
            tvRate.setTypeface(typeface);
            tvSupport.setTypeface(typeface);

        } else {
            banner.setVisibility(View.GONE);
        }

        // The accent color comes from the host activity, so this cast requires the fragment to
        // live in a MainActivityCommon.
        MainActivityCommon activityCommon = (MainActivityCommon)getActivity();
        final int color = activityCommon.color;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));

        // Status bar coloring needs API 21. setStatusBarColor only takes effect when the window
        // draws system bar backgrounds and is not translucent, so the flags are changed first.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = getActivity().getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            if("beeline".equals("mtn")) {
                window.setStatusBarColor(getResources().getColor(R.color.status_bar));
            } else {
                window.setStatusBarColor(color);
            }
        }

        return view;
    }

    /**
     * Создать файл с информацией об устройстве и
     * аппе для отправки по e-mail
     */
    private File putInfoToFile() {
        // Builds a plain-text report of the device model, Android release, app name and a fixed
        // version string. It writes the report to a new temp file in the external cache and
        // returns that file, or null on any IOException, so the caller can send the mail without
        // it.
        try {
            String info = "";
            info += "Phone model: ";
            // Example: manufacturer Maker with model Maker Z1 gives Maker Z1, and model Z1 also
            // gives Maker Z1, so the maker name is never doubled.
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            // если модель начинается с названия производителя, то не добавляем его
            if (model.startsWith(manufacturer)) {
                info += model + "\n";
            } else {
                info += manufacturer + " " + model + "\n";
            }

            info += "Android version: " + Build.VERSION.RELEASE + "\n";
            info += "App: " + getString(R.string.app_name) + " ";

            info += "1.3.6\n";

            Log.d("INFO", info);

            // createTempFile puts a unique part between the info prefix and the .txt suffix, so
            // each call creates a new file.
            File file = File.createTempFile(
                    "info",  /* prefix */
                    ".txt",         /* suffix */
                    getActivity().getExternalCacheDir()      /* directory */
            );
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(info.getBytes());//записываем в файл
            }//закрываем файл
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the report to the support address with a subject of the configured prefix plus the app
     * name. It picks the first ACTION_SEND text/plain handler whose package or class name contains
     * mail, ignoring case. If there is no handler at all, or none matches, nothing is shown.
     */
    public void feedback() {
        File attachment = putInfoToFile();

        String[] receivers = {getString(R.string.support_feedback_email)};
        String subject = getString(R.string.support_feedback_subject) + " " + getString(R.string.app_name);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");

        // The query runs before the extras are added, so matching depends only on the action and
        // the MIME type.
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(send, 0);
        if (!resInfo.isEmpty()){
            boolean found = false;
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains("mail") ||
                        info.activityInfo.name.toLowerCase().contains("mail")) {
                    send.putExtra(Intent.EXTRA_EMAIL, receivers);
                    send.putExtra(Intent.EXTRA_SUBJECT, subject);
                    // Without the info file (it could not be written) the mail goes without it.
                    Uri url = attachment != null ? Uri.fromFile(attachment) : null;
                    send.putExtra(Intent.EXTRA_STREAM, url);
                    // setPackage limits delivery to the matched app, so the chooser offers only
                    // it. The break keeps the first match, so when several mail apps are installed
                    // the earliest in the query result wins.
                    send.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // no mail app found
                return;
            }
            startActivity(Intent.createChooser(send, getString(R.string.choose_email_client)));
        }
    }
}

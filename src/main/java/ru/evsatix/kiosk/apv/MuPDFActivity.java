package ru.evsatix.kiosk.apv;

import android.support.v7.app.AppCompatActivity;

/**
 * The PDF and DjVu reader.
 */
public class MuPDFActivity extends AppCompatActivity {
}

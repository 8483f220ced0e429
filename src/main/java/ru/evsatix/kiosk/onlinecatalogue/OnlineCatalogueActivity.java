package ru.evsatix.kiosk.onlinecatalogue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.onlinecatalogue.categories.CategoriesRepository;
import ru.evsatix.kiosk.onlinecatalogue.issues.IssuesRepository;
import ru.evsatix.kiosk.onlinecatalogue.magazines.MagazinesRepository;

/**
 * Hosts OnlineCatalogueFragment. The presenter is made here, before the fragment makes its view,
 * and back presses and the activity's own results go on to the fragment.
 */
public class OnlineCatalogueActivity extends AppCompatActivity {

    private OnlineCatalogueFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_catalogue);

        mFragment = (OnlineCatalogueFragment) getSupportFragmentManager().findFragmentById(R.id.fl_online_catalogue);
        if (mFragment == null) {
            mFragment = OnlineCatalogueFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fl_online_catalogue, mFragment).commit();
        }
        new OnlineCataloguePresenter(CategoriesRepository.getInstance(), MagazinesRepository.getInstance(),
                IssuesRepository.getInstance(), mFragment);
    }

    @Override
    public void onBackPressed() {
        mFragment.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests the fragment made itself carry its index in the upper bits and have
        // reached it through super already.
        if ((requestCode & 0xffff0000) == 0) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}

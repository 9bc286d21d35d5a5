/*
 * Shows a screen built from its layout, with a title in the top bar and the nav bar's member tab
 * marked as selected.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.TopBar;

public class QuestionActivity extends Activity {
    private NavBar navBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question);

        connectLayout();
    }

    private void connectLayout() {
        TopBar topBar = (TopBar) findViewById(R.id.topbar_question);
        topBar.setTitle("常見問題");

        navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);
    }

    @Override
    public void onBackPressed() {
        // Back first hides an open nav bar search view, and only otherwise leaves the screen.
        if (navBar.isSearchViewShow()) {
            navBar.setSearchViewVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    //
    // ~ Activity method.
    //
    @Override
    protected void onPause() {
        // Pairs with startReceiver in onResume, so the nav bar receiver runs only while the
        // activity is in the foreground.
        navBar.stopReceiver();

        super.onPause();
    }

    @Override
    protected void onResume() {
        navBar.startReceiver();

        super.onResume();
    }
}

/*
 * The base of the app's screens after login. It adds nothing to AppCompatActivity: each screen
 * runs its own login check, and the expiry screen extends it too, so a redirect here would loop.
 */
package com.dravator.softportals.ui;

import androidx.appcompat.app.AppCompatActivity;

public class SchoolCompatActivity extends AppCompatActivity {
}

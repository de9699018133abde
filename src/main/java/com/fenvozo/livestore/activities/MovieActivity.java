package com.fenvozo.livestore.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The movies screen, opened by Home's Movies tile.
 */
public class MovieActivity extends AppCompatActivity {
}

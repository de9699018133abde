package com.fenvozo.livestore.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The series screen, opened by Home's Series tile.
 */
public class SeriesActivity extends AppCompatActivity {
}

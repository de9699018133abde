package com.fenvozo.livestore.activities;

import androidx.appcompat.app.AppCompatActivity;

public class AddGroupActivity extends AppCompatActivity {}

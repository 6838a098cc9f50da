package ru.welvetec.android.ui.group

package ru.welvetec.android.ui.call

package ru.welvetec.android.ui.media

package ru.obvato.nativeapp.ui

package com.zalnovik.app.ui.screens

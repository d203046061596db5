package com.zalnovik.app.ui.screens

/** The movie row card's click binding: the same stable function object as the top-10 card's. */
internal typealias PremiumMovieClick = Top10MovieClick

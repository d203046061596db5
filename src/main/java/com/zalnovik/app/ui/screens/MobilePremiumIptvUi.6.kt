package com.zalnovik.app.ui.screens

// Seeking is only offered for an archive stream that also allows seeking.
fun mobileArchiveSeekable(archive: Boolean, seekable: Boolean): Boolean = archive && seekable

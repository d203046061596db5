/*
 * Builds the account screen: a scrolling column of action cards, plus dialogs that are switched on
 * by remembered boolean flags. Account data is read once from AllaAuthManager into mutableStates
 * when the screen enters composition. After that, only the click handlers and the suspend helpers
 * they receive these states in change them, and the header and cards recompose from them. The
 * avatar flow runs picker dialog → image picker → crop dialog (shown once avatarCropUri is set) →
 * applyCroppedAvatar. The cache size is filled in by a launched effect and shown as the subtitle
 * of the clear-cache card.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.ui.theme.NetflixRed
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ARGB colors shared by this screen's links, icons and subtitles.
 */
val AppBlue = Color(0xFF4DA3FF)
val AppMuted = Color(0xFF9AA0A6)
/**
 * Kept as a raw ARGB Long because ProfileActionCard takes containerColor as a Long and wraps it in
 * Color(...) itself.
 */
private const val CardColor = 0xFF17181CL

/** One entry of the profile: an icon, a title with its subtitle, opening [onClick]. */
@Composable
fun ProfileActionCard(
    containerColor: Long,
    isTv: Boolean,
    icon: ImageVector,
    title: String,
    subtitle: String,
    iconTint: Color,
    onClick: () -> Unit
) {
    // The clip comes before background and clickable, so the fill and the touch ripple both follow
    // the rounded corners. On TV (isTv) the corners are 18 dp and the vertical padding 16 dp;
    // elsewhere they are 14 dp and 12 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(if (isTv) 18.dp else 14.dp))
            .background(Color(containerColor))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = if (isTv) 16.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description: the title text beside the icon already names the entry.
        Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(26.dp))
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all width left after the icon and spacer.
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            // A blank subtitle adds no second line. For example, the profile-switch card shows
            // only its title while selectedProfile is "".
            if (subtitle.isNotBlank()) Text(subtitle, color = AppMuted, fontSize = 13.sp)
        }
    }
}

/**
 * The account: who is signed in, e-mail verification, profiles, avatar and devices, then the user's lists,
 * support and the cache. Signed out it offers sign-in instead of the account actions.
 */
@Composable
fun ProfileScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // FEATURE_LEANBACK marks TV devices; it is checked once and reused for every card's sizing.
    val isTv = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
    // The same private preferences file is handed to the avatar helpers below, for reading and for
    // saving a profile's avatar.
    val prefs = remember { context.getSharedPreferences("zalnovik_auth_profiles", Context.MODE_PRIVATE) }

    // Each of these states is read from AllaAuthManager only when the screen first composes. Later
    // changes show up only where a handler writes the state.
    val isSignedIn = remember { mutableStateOf(AllaAuthManager.isSignedIn()) }
    val accountEmail = remember { mutableStateOf(AllaAuthManager.currentEmail ?: "") }
    // Signed out, the name is always "Гость". Signed in, the display name is trimmed first; if it
    // is null or blank, the part of the e-mail before "@" is used; if that is blank too (no
    // e-mail, or one starting with "@"), the fixed "Пользователь ZalnoVik" is used.
    val accountName = remember {
        mutableStateOf(
            if (!isSignedIn.value) "Гость"
            else AllaAuthManager.currentDisplayName?.trim()?.takeIf { it.isNotBlank() }
                ?: accountEmail.value.substringBefore("@").ifBlank { "Пользователь ZalnoVik" }
        )
    }
    // The "== true" makes a missing user count as unverified.
    val emailVerified = remember { mutableStateOf(AllaAuthManager.firebaseAuth.currentUser?.isEmailVerified == true) }
    // A cached avatar from prefs wins over the resolved URL; signed out it is null, so the header
    // falls back to the name's initial.
    val accountPhotoUrl = remember {
        mutableStateOf(if (isSignedIn.value) getCachedProfileAvatar(prefs) ?: resolveCurrentProfileAvatarUrl() else null)
    }
    val accountActionLoading = remember { mutableStateOf(false) }
    // The profile list is loaded once and never refreshed on this screen.
    val profiles = remember { mutableStateOf(if (isSignedIn.value) AllaAuthManager.getProfiles() else emptyList()) }
    // The name of the profile whose publicId matches the current one, or "" when none matches or
    // the list is empty.
    val selectedProfile = remember {
        mutableStateOf(profiles.value.firstOrNull { it.publicId == AllaAuthManager.currentProfilePublicId }?.name ?: "")
    }

    val showDevicesDialog = remember { mutableStateOf(false) }
    val accountDevices = remember { mutableStateOf<List<AllaAuthManager.UserDevice>>(emptyList()) }
    val devicesError = remember { mutableStateOf<String?>(null) }
    val showDeleteDeviceDialog = remember { mutableStateOf(false) }
    val showProfileDialog = remember { mutableStateOf(false) }
    val showAvatarDialog = remember { mutableStateOf(false) }
    // While null, the avatar dialog offers to pick a photo; once set, the same dialog flag shows
    // the crop editor instead.
    val avatarCropUri = remember { mutableStateOf<Uri?>(null) }
    val avatarUploading = remember { mutableStateOf(false) }
    // "…" stays until the first cache count finishes.
    val cacheSize = remember { mutableStateOf("…") }
    val isClearing = remember { mutableStateOf(false) }

    // Keyed on Unit, so the cache is counted once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refreshCacheSize(scope, context, cacheSize) }

    // A cancelled pick returns null, which leaves the picker dialog open.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) avatarCropUri.value = uri
    }

    // The dialog opens first and any old error is cleared. The previous device list stays on
    // screen until a successful reply replaces it; a failure without a message gets the fixed
    // Russian text.
    fun openDevices() {
        showDevicesDialog.value = true
        devicesError.value = null
        scope.launch {
            AllaAuthManager.getDevices()
                .onSuccess { accountDevices.value = it }
                .onFailure { devicesError.value = it.message ?: "Не удалось загрузить устройства" }
        }
    }

    // Scroll comes before padding, so the padding scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
            }
            Text("Профиль", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
            // The avatar circle opens the avatar dialog only when signed in.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(Color(CardColor))
                    .clickable(enabled = isSignedIn.value) { showAvatarDialog.value = true },
                contentAlignment = Alignment.Center
            ) {
                val photo = accountPhotoUrl.value
                // With no photo, the first letter of the name is shown in upper case; an empty
                // name gives an empty circle.
                if (photo.isNullOrBlank()) {
                    Text(accountName.value.take(1).uppercase(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
                } else {
                    AsyncImage(model = photo, contentDescription = "Аватар", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(accountName.value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // E-mail and profile line appear only for a signed-in account; the profile line
                // also needs a non-blank name.
                if (isSignedIn.value) {
                    Text(accountEmail.value, color = AppMuted, fontSize = 14.sp)
                    if (selectedProfile.value.isNotBlank()) Text("Профиль: ${selectedProfile.value}", color = AppBlue, fontSize = 13.sp)
                }
            }
        }

        // Signed out, a single sign-in card replaces the account cards. History, favorites,
        // ratings, IPTV, support and cache cards below are shown either way.
        if (!isSignedIn.value) {
            ProfileActionCard(CardColor, isTv, Icons.AutoMirrored.Filled.Login, "Войти в аккаунт", "Вход или регистрация по почте", NetflixRed) {
                navController.navigate("auth")
            }
        } else {
            // Both verification cards disappear once emailVerified turns true.
            if (!emailVerified.value) {
                ProfileScreenSingletons.EmailActionCard("Подтвердите почту", "Отправить письмо ещё раз на ${accountEmail.value}", CardColor) {
                    // A tap is ignored while accountActionLoading is true, so only one account
                    // request is started at a time from these cards.
                    if (!accountActionLoading.value) scope.launch { resendVerificationEmail(accountActionLoading, context) }
                }
                ProfileActionCard(CardColor, isTv, Icons.Default.Refresh, "Обновить статус", "Я подтвердил почту", AppBlue) {
                    if (!accountActionLoading.value) scope.launch {
                        // Receives every header state, so a refreshed account can update the
                        // verification flag, e-mail, name and photo together.
                        refreshAccountStatus(accountActionLoading, context, emailVerified, accountEmail, accountName, prefs, accountPhotoUrl)
                    }
                }
            }
            // Switching is offered only with two or more profiles.
            if (profiles.value.size > 1) {
                ProfileActionCard(CardColor, isTv, Icons.Default.SwitchAccount, "Сменить профиль", selectedProfile.value, AppBlue) {
                    showProfileDialog.value = true
                }
            }
            ProfileActionCard(CardColor, isTv, Icons.Default.Devices, "Мои устройства", "Устройства, где выполнен вход", AppBlue) {
                openDevices()
            }
        }

        ProfileActionCard(CardColor, isTv, Icons.Default.History, "История просмотров", "Фильмы, которые вы смотрели", AppBlue) {
            navController.navigate("history")
        }
        ProfileActionCard(CardColor, isTv, Icons.Default.Favorite, "Избранное", "Сохранённые фильмы", NetflixRed) {
            navController.navigate("favorites")
        }
        ProfileActionCard(CardColor, isTv, Icons.Default.Star, "Оценённые фильмы", "Ваши оценки", Color(0xFFE6BC62)) {
            navController.navigate("rated_movies")
        }
        MyIptvPremiumCard(isTv = isTv, onOpenDetails = { navController.navigate(IPTV_DETAILS_ROUTE) })
        ProfileActionCard(CardColor, isTv, Icons.Default.SupportAgent, "Поддержка", "Написать в поддержку", AppBlue) {
            navController.navigate("support")
        }
        // Taps are ignored while a clearing run is flagged, and the helper gets cacheSize so it
        // can write the new total into this subtitle.
        ProfileActionCard(CardColor, isTv, Icons.Default.CleaningServices, "Очистить кэш", cacheSize.value, AppMuted) {
            if (!isClearing.value) scope.launch { clearCacheWithFeedback(context, isClearing, scope, cacheSize) }
        }
        // One spinner serves both account requests and cache clearing.
        if (accountActionLoading.value || isClearing.value) {
            CircularProgressIndicator(color = NetflixRed, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
    }

    if (showDevicesDialog.value) {
        AlertDialog(
            onDismissRequest = { showDevicesDialog.value = false },
            title = ProfileScreenSingletons.MyDevicesTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The error text sits above the device list.
                    devicesError.value?.let { Text(it, color = NetflixRed) }
                    accountDevices.value.forEach { device ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // The label falls back from the device name to its model, then to
                                // "Устройство".
                                Text(device.deviceName ?: device.model ?: "Устройство", fontWeight = FontWeight.Bold)
                                // The parts that are not null are joined with " · ". A current
                                // device with a last-seen value X reads "Это устройство · был в
                                // сети X"; with neither, the line is empty.
                                Text(
                                    listOfNotNull(
                                        if (device.isCurrentDevice) "Это устройство" else null,
                                        device.lastSeenAt?.let { "был в сети $it" }
                                    ).joinToString(" · "),
                                    fontSize = 12.sp
                                )
                            }
                            // The delete button appears only on the row of the device this app
                            // runs on, and opens the confirmation dialog below.
                            if (device.isCurrentDevice) {
                                TextButton(onClick = { showDeleteDeviceDialog.value = true }, content = ProfileScreenSingletons.DeleteButtonLabel)
                            }
                        }
                    }
                    // Guarded by the same loading flag as the verification cards. The helper
                    // receives the dialog flag and every account state it may reset.
                    TextButton(
                        onClick = {
                            if (!accountActionLoading.value) scope.launch {
                                performLogoutAllDevices(
                                    context, accountActionLoading, showDevicesDialog, isSignedIn, accountEmail,
                                    accountName, accountPhotoUrl, emailVerified, accountDevices
                                )
                            }
                        }
                    ) {
                        Text("Выйти со всех устройств", color = NetflixRed, fontWeight = FontWeight.Bold)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showDevicesDialog.value = false }, content = ProfileScreenSingletons.CloseButtonLabel)
            }
        )
    }

    // Its confirm button sets each account state to the values a signed-out start produces
    // ("Гость", empty e-mail, no photo, unverified, no devices), so the screen switches to the
    // guest layout in place.
    if (showDeleteDeviceDialog.value) {
        // Signs this device out of the account; the account itself stays.
        AlertDialog(
            onDismissRequest = { showDeleteDeviceDialog.value = false },
            title = ProfileScreenSingletons.DeleteDeviceTitle,
            text = ProfileScreenSingletons.DeleteDeviceMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        AllaAuthManager.firebaseAuth.signOut()
                        showDeleteDeviceDialog.value = false
                        showDevicesDialog.value = false
                        isSignedIn.value = false
                        accountEmail.value = ""
                        accountName.value = "Гость"
                        accountPhotoUrl.value = null
                        emailVerified.value = false
                        accountDevices.value = emptyList()
                    },
                    content = ProfileScreenSingletons.DeleteButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDeviceDialog.value = false }, content = ProfileScreenSingletons.CancelButtonLabel)
            }
        )
    }

    if (showProfileDialog.value) {
        AlertDialog(
            onDismissRequest = { showProfileDialog.value = false },
            title = ProfileScreenSingletons.SwitchProfileTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    profiles.value.forEach { profile ->
                        Text(
                            profile.name,
                            fontWeight = if (profile.name == selectedProfile.value) FontWeight.Black else FontWeight.Normal,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The profile is selected before the cached avatar is looked
                                    // up; if the cache gives none, the profile's own avatar field
                                    // is used.
                                    AllaAuthManager.selectProfile(profile.publicId)
                                    selectedProfile.value = profile.name
                                    accountPhotoUrl.value = getCachedProfileAvatar(prefs) ?: profile.avatar
                                    showProfileDialog.value = false
                                }
                                .padding(vertical = 10.dp)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showProfileDialog.value = false }, content = ProfileScreenSingletons.CloseButtonLabelAlt)
            }
        )
    }

    // Copied to a local so the null checks below smart-cast it.
    val cropUri = avatarCropUri.value
    // The picker and crop dialogs share showAvatarDialog and differ only by cropUri, so at most
    // one of them shows.
    if (showAvatarDialog.value && cropUri == null) {
        AlertDialog(
            onDismissRequest = { showAvatarDialog.value = false },
            title = ProfileScreenSingletons.ProfileAvatarTitle,
            text = { Text("Выберите фотографию для профиля ${selectedProfile.value}") },
            confirmButton = {
                TextButton(onClick = { pickAvatar.launch("image/*") }) {
                    Text("Выбрать фото", color = AppBlue, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showAvatarDialog.value = false }, content = ProfileScreenSingletons.CloseButtonLabelLast)
            }
        )
    }

    if (showAvatarDialog.value && cropUri != null) {
        // Zoom and pan are keyed on cropUri, so each new photo starts unzoomed and centred;
        // containerSizePx is written by onSizeChanged below.
        val zoom = remember(cropUri) { mutableStateOf(1f) }
        val offset = remember(cropUri) { mutableStateOf(Offset.Zero) }
        val containerSizePx = remember { mutableStateOf(0f) }
        // Decoded off the main thread; while it is null the preview stays empty and Save stays
        // disabled.
        val previewBitmap by produceState<Bitmap?>(null, cropUri) {
            value = withContext(Dispatchers.IO) { decodeAvatarBitmap(context, cropUri) }
        }
        AlertDialog(
            onDismissRequest = { if (!avatarUploading.value) avatarCropUri.value = null },
            title = ProfileScreenSingletons.AvatarSettingsTitle,
            text = {
                Box(
                    modifier = Modifier
                        .size(240.dp)
                        .clip(CircleShape)
                        .background(Color.DarkGray)
                        .onSizeChanged { containerSizePx.value = it.width.toFloat() }
                        .pointerInput(avatarUploading.value, previewBitmap) {
                            // The pointerInput keys restart the gesture handler when upload starts
                            // or ends, or when the bitmap arrives.
                            avatarCropGestures(avatarUploading.value, previewBitmap, zoom, offset, containerSizePx)
                        }
                ) {
                    val bitmap = previewBitmap
                    if (bitmap != null) {
                        val image = remember(bitmap) { bitmap.asImageBitmap() }
                        Canvas(Modifier.fillMaxSize()) {
                            // The same geometry as clampOffset and createCroppedAvatarUri.
                            val scale = size.width / minOf(bitmap.width, bitmap.height) * zoom.value
                            val w = bitmap.width * scale
                            val h = bitmap.height * scale
                            drawImage(
                                image,
                                dstOffset = IntOffset(
                                    ((size.width - w) / 2f + offset.value.x).roundToInt(),
                                    ((size.height - h) / 2f + offset.value.y).roundToInt()
                                ),
                                dstSize = IntSize(w.roundToInt(), h.roundToInt())
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !avatarUploading.value && previewBitmap != null,
                    onClick = {
                        scope.launch {
                            // Zoom, pan and box size are read when Save is tapped, so the saved
                            // crop matches the preview at that moment.
                            applyCroppedAvatar(
                                avatarUploading, cropUri, zoom.value, offset.value.x, offset.value.y, containerSizePx.value,
                                context, selectedProfile, prefs, accountPhotoUrl, avatarCropUri, showAvatarDialog
                            )
                        }
                    }
                ) {
                    Text(if (avatarUploading.value) "Сохранение…" else "Сохранить", color = AppBlue, fontWeight = FontWeight.Black)
                }
            },
            dismissButton = {
                Row {
                    // Reset restores zoom 1 and zero pan without leaving the crop dialog.
                    TextButton(onClick = { zoom.value = 1f; offset.value = Offset.Zero }, content = ProfileScreenSingletons.ResetButtonLabel)
                    // Clearing the URI returns to the picker dialog rather than closing it.
                    TextButton(onClick = { avatarCropUri.value = null }, content = ProfileScreenSingletons.CancelButtonLabelBold)
                }
            }
        )
    }
}

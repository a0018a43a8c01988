/*
 * The drawer's sidebar: the account, the three tabs, the tags entry, the 温故 heatmap, the types,
 * favorites and recent notes that NativeNavigation loaded for it, and the settings entry. Each
 * choice goes to the caller's callback, which also closes the drawer.
 */
package com.norbenor.os

import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads everything from NativeNavigation's current state and loads nothing itself. Each click goes
 * to a callback or, for the secondary panes, to nav.show, so the sidebar changes only when nav's
 * values change.
 */
@Composable
internal fun NativeSidebar(
    nav: NativeNavigation,
    prefs: SharedPreferences,
    onTab: (Int) -> Unit,
    onType: (NativeType) -> Unit,
    onRow: (NativeRow) -> Unit,
    onDay: (LocalDate) -> Unit,
    onSettings: () -> Unit
) {
    val dark = shellIsDark()
    // Tags, favorites and recent are secondary panes of the notes tab, so the tab is selected
    // first (which also closes the drawer) and the pane shown after it.
    val secondary = { pane: NativePane -> onTab(1); nav.show(pane) }
    // Padding follows verticalScroll in the chain, so the 12.dp sits inside the scrolled content
    // and scrolls away with it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
        // Shown only while nav.account is non-null; otherwise the column starts at the tabs.
        nav.account?.let { AccountCard(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
        // The first value of each triple is the tab index passed to onTab. secondary relies on the
        // notes tab being index 1.
        listOf(
            Triple(0, R.drawable.ms_calendar_month, "日记"),
            Triple(1, R.drawable.ms_stacks, "笔记"),
            Triple(2, R.drawable.ms_search, "搜索")
        ).forEach { (index, icon, label) ->
            SidebarItem(icon, label, selected = nav.tab == index && nav.pane in listOf(NativePane.PAGE, NativePane.NOTES, NativePane.SEARCH)) {
                onTab(index)
            }
        }
        // TAG_NOTES also counts, so the entry stays lit while the notes of one tag are open.
        SidebarItem(R.drawable.ms_tag, "标签", selected = nav.pane == NativePane.TAGS || nav.pane == NativePane.TAG_NOTES) {
            secondary(NativePane.TAGS)
        }
        // The divider and heatmap appear only when sidebarWengu is non-null, and a tapped day goes
        // to onDay unchanged.
        nav.sidebarWengu?.let {
            SidebarDivider()
            WenguHeatmap(it, onDay)
        }
        if (nav.sidebarTypes.isNotEmpty()) {
            SidebarDivider()
            SidebarTitle("类型")
            // A type is selected only on the NOTES pane when notesType has this type's id. The
            // badge is the raw count, so a type with no notes shows 0.
            nav.sidebarTypes.forEach { type ->
                SidebarItem(
                    NoteKinds.icon(type.look, type.kind),
                    type.label,
                    selected = nav.pane == NativePane.NOTES && nav.notesType?.id == type.id,
                    tint = NoteKinds.color(type.look, type.kind, dark),
                    badge = type.count.toString()
                ) { onType(type) }
            }
        }
        if (nav.sidebarFavorites.isNotEmpty()) {
            SidebarDivider()
            // 全部 opens the FAVORITES pane, while each row below opens its note through onRow.
            SidebarTitle("收藏") { secondary(NativePane.FAVORITES) }
            nav.sidebarFavorites.forEach { row -> SidebarRow(row, dark, onRow) }
        }
        // Unlike types and favorites, the recent section is drawn even when sidebarRecent is
        // empty, which keeps the mode choice below reachable.
        SidebarDivider()
        SidebarTitle("最近") { secondary(NativePane.RECENT) }
        // Picking a mode goes to nav.setSidebarRecent; the rows underneath are whatever
        // sidebarRecent holds when the sidebar next composes.
        ChoiceRow(RECENT_MODES, nav.sidebarRecentMode, pick = nav::setSidebarRecent)
        nav.sidebarRecent.forEach { row -> SidebarRow(row, dark, onRow) }
        SidebarDivider()
        // Settings is lit by nav.settingsOpen rather than by a pane, and it calls onSettings
        // directly with no tab switch.
        SidebarItem(R.drawable.ms_settings, "设置", selected = nav.settingsOpen, onClick = onSettings)
    }
}

/** 头像、名字、邮箱和笔记数；侧栏和设置页共用。 */
@Composable
internal fun AccountCard(account: NativeAccount, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        AccountAvatar(account, 40.dp)
        Column(Modifier.padding(start = 12.dp)) {
            // A blank name falls back to the email as the title.
            Text(
                account.name.ifBlank { account.email },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            // The email is listed only beside a set name, since a blank name already puts it in
            // the title. With 3 notes this gives email · 3 篇笔记, or just 3 篇笔记.
            Text(
                listOf(account.email.takeIf { account.name.isNotBlank() }, "${account.count} 篇笔记")
                    .filterNotNull().filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * The avatar picture is fetched off the main thread; until it arrives, or when there is none or it
 * fails, the first letter of the name stands in.
 */
@Composable
private fun AccountAvatar(account: NativeAccount, size: Dp) {
    // Keyed on the avatar URL and starting at null, so a new URL restarts the load and shows the
    // letter meanwhile. The read runs on Dispatchers.IO.
    val image by produceState<ImageBitmap?>(null, account.avatar) {
        value = account.avatar?.let { url ->
            withContext(Dispatchers.IO) {
                // runCatching turns a bad URL, a network error or a decode exception into null,
                // and ?. skips a null bitmap, so any failure keeps the letter.
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
            }
        }
    }
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center
    ) {
        // When name and email are both blank, take(1) gives an empty string and the circle shows
        // no letter.
        image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Text(account.name.ifBlank { account.email }.take(1).uppercase(), style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun SidebarItem(
    icon: Int,
    label: String,
    selected: Boolean,
    tint: Color? = null,
    badge: String? = null,
    onClick: () -> Unit
) {
    // The badge slot is filled only for a non-null badge. Only the selected state gets a container
    // color; unselected items stay transparent.
    NavigationDrawerItem(
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
        icon = { MsIcon(icon, null, tint = tint ?: MaterialTheme.colorScheme.onSurfaceVariant) },
        badge = badge?.let { { Text(it, style = MaterialTheme.typography.labelSmall) } },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = LocalShellColors.current.sidebarActive,
            unselectedContainerColor = Color.Transparent
        )
    )
}

@Composable
private fun SidebarRow(row: NativeRow, dark: Boolean, onRow: (NativeRow) -> Unit) {
    // Favorite and recent rows are never shown as selected, whatever is open.
    SidebarItem(
        NoteKinds.icon(row.look, row.kind),
        row.title,
        selected = false,
        tint = NoteKinds.color(row.look, row.kind, dark)
    ) { onRow(row) }
}

/** 分组标题；给了 all 就在右侧带「全部」入口。 */
@Composable
private fun SidebarTitle(text: String, all: (() -> Unit)? = null) {
    Row(Modifier.padding(start = 28.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text,
            Modifier.weight(1f).padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        // The 全部 button appears only when all is given; 收藏 and 最近 pass one, 类型 does not.
        if (all != null) TextButton(onClick = all) { Text("全部") }
    }
}

@Composable
private fun SidebarDivider() {
    HorizontalDivider(
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

package com.quaratec.aa

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper for [steps] frames of 50 ms, so that Compose recomposes and effects run. */
fun idleFrames(steps: Int = 10) = repeat(steps) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }

/** Every Compose root in every window that is open now: the activity's and its dialogs'. */
fun composeRoots(): List<ViewRootForTest> {
    val found = mutableListOf<ViewRootForTest>()
    fun walk(view: View) {
        if (view is ViewRootForTest) found += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    val global = WindowManagerGlobal.getInstance()
    global.viewRootNames.forEach { name -> global.getRootView(name)?.let(::walk) }
    return found
}

/** All semantics nodes (unmerged) of every open Compose root. */
fun semanticsNodes(): List<SemanticsNode> {
    fun collect(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::collect)
    return composeRoots().flatMap { collect(it.semanticsOwner.unmergedRootSemanticsNode) }
}

fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

fun hasText(text: String): Boolean = semanticsNodes().any { node -> node.texts().any { it.contains(text) } }

/** Clicks the nearest clickable node that shows [text] (the node itself or an ancestor), as a tap would. */
fun clickText(text: String) {
    val node = semanticsNodes().firstOrNull { n -> n.texts().any { it.contains(text) } }
        ?: error("no node shows \"$text\"")
    var current: SemanticsNode? = node
    while (current != null) {
        val onClick = current.config.getOrNull(SemanticsActions.OnClick)
        if (onClick?.action != null) { onClick.action!!.invoke(); idleFrames(); return }
        current = current.parent
    }
    error("\"$text\" is not clickable")
}

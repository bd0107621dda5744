package com.quaratec.aa

import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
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

/**
 * Points Compose's static UI dispatchers at this test's Choreographer: Robolectric renews it between
 * tests, and without this nothing recomposes after the first test of the JVM.
 */
internal fun resetComposeDispatchersForTest() {
    val choreographer = Choreographer.getInstance()
    listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread).forEach { context ->
        val dispatcher = context[ContinuationInterceptor]!!
        fun set(target: Any, name: String, value: Any) =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        set(dispatcher, "choreographer", choreographer)
        set(dispatcher, "scheduledTrampolineDispatch", false)
        set(dispatcher, "scheduledFrameDispatch", false)
        set(dispatcher.javaClass.getDeclaredField("frameClock").apply { isAccessible = true }.get(dispatcher), "choreographer", choreographer)
    }
    // The view-model factory keeps the first test's Application; each test's preferences are in its own.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

internal fun taggedNode(tag: String): SemanticsNode? =
    semanticsNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

/** Taps the node tagged [tag] as a finger would: a disabled node takes no tap. */
internal fun tapTag(tag: String) {
    val node = taggedNode(tag) ?: error("no node tagged $tag")
    if (node.config.getOrNull(SemanticsProperties.Disabled) != null) return
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idleFrames()
}

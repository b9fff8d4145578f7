/*
 * STAND-IN (not part of the app) for the QuickJS Java wrapper (com.whl.quickjs.wrapper), whose
 * Maven Central jar (wang.harlon.quickjs:wrapper-java 3.2.3) carries no native library for Linux:
 * only the members the app calls, handing every script on to Rhino (ES6 mode,
 * interpreted). Its native library is the tiny file stubs/quickjs/build.sh makes, which
 * QuickJSLoader.init() loads. Values crossing over: JS strings → String, numbers → Int/Double,
 * booleans → Boolean, functions → JSFunction, other objects → JSObject, null/undefined → null.
 */
package com.whl.quickjs.wrapper

import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

class QuickJSException(message: String?) : RuntimeException(message)

/** A Kotlin function handed to scripts. */
fun interface JSCallFunction {
    fun call(vararg args: Any?): Any?
}

open class JSObject internal constructor(internal val context: QuickJSContext, internal val obj: Scriptable) {
    fun getProperty(name: String): Any? = context.run { context.toJava(ScriptableObject.getProperty(obj, name)) }
    fun setProperty(name: String, value: Any?) = context.run { ScriptableObject.putProperty(obj, name, context.toJs(value)) }
    fun getJSFunction(name: String): JSFunction? = getProperty(name) as? JSFunction
}

class JSFunction internal constructor(context: QuickJSContext, private val fn: Function) : JSObject(context, fn) {
    fun call(vararg args: Any?): Any? = context.run { cx ->
        context.toJava(fn.call(cx, context.scope, context.scope, args.map { context.toJs(it) }.toTypedArray()))
    }
}

class QuickJSContext private constructor() {
    companion object {
        @JvmStatic fun create(): QuickJSContext = QuickJSContext()
    }

    private var global: ScriptableObject? = null
    internal val scope: ScriptableObject get() = global ?: throw QuickJSException("QuickJSContext destroyed")

    init { global = run { it.initStandardObjects() } }

    fun evaluate(script: String, fileName: String = "eval.js"): Any? =
        run { cx -> toJava(cx.evaluateString(scope, script, fileName, 1, null)) }

    fun getGlobalObject(): JSObject = JSObject(this, scope)

    fun destroy() { global = null }

    /** Enters Rhino on this thread; the outermost entry runs the Promise jobs before leaving. */
    internal fun <T> run(block: (Context) -> T): T {
        val outer = Context.getCurrentContext() == null
        val cx = Context.enter()
        try {
            cx.languageVersion = Context.VERSION_ECMASCRIPT
            cx.isInterpretedMode = true
            return block(cx).also { if (outer) cx.processMicrotasks() }
        } catch (e: RhinoException) {
            throw QuickJSException(e.details() + " (" + e.sourceName() + ":" + e.lineNumber() + ")")
        } finally {
            Context.exit()
        }
    }

    internal fun toJava(v: Any?): Any? = when (v) {
        null, Undefined.instance -> null
        is CharSequence -> v.toString()
        is Number -> v.toDouble().let { d -> if (d % 1.0 == 0.0 && d in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) d.toInt() else d }
        is Boolean -> v
        is Function -> JSFunction(this, v)
        is Scriptable -> JSObject(this, v)
        else -> v
    }

    internal fun toJs(v: Any?): Any? = when (v) {
        null -> null
        Unit -> Undefined.instance
        is JSObject -> v.obj
        is JSCallFunction -> object : BaseFunction() {
            override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? =
                toJs(v.call(*args.map { toJava(it) }.toTypedArray()))
        }
        else -> Context.javaToJS(v, scope)
    }
}

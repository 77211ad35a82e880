// Stand-in for Firebase Firestore: an in-memory document store (documents keyed by path, e.g.
// "organizations/o1/public/profile") with set (optionally merged), update by dotted field paths,
// FieldValue.arrayUnion/arrayRemove/delete, document deletes, whereArrayContains/whereEqualTo
// queries and snapshot listeners. Writes and reads complete their Task at once (play-services-tasks),
// so await() returns without waiting. Snapshot listeners are called on the main looper, as in the
// SDK: once when attached and after every write that changes what they watch; each call gets the
// data as it was at that moment, and a removed listener gets no further calls.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

private typealias Doc = MutableMap<String, Any?>

class FirebaseFirestore private constructor() {

    /** Documents by path; a TreeMap, so queries list them in id order. */
    private val docs = TreeMap<String, Doc>()
    private val watches = CopyOnWriteArrayList<Watch<*>>()
    private val main = Handler(Looper.getMainLooper())

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    /** Deletes every document and detaches every listener; for tests. */
    fun resetForTests() = synchronized(this) {
        watches.forEach { it.remove() }
        docs.clear()
    }

    internal fun snapshot(path: String): DocumentSnapshot = synchronized(this) {
        DocumentSnapshot(path.substringAfterLast('/'), docs[path]?.let(::copy))
    }

    internal fun run(query: Query): QuerySnapshot = synchronized(this) {
        QuerySnapshot(docs.filter { (p, d) -> p.substringBeforeLast('/') == query.path && query.matches(d) }
            .map { (p, d) -> DocumentSnapshot(p.substringAfterLast('/'), copy(d)) })
    }

    /**
     * Replaces the document at [path] with what [change] makes of a copy of it (null = missing;
     * returning null deletes it), then notifies the listeners the change concerns.
     */
    internal fun write(path: String, change: (Doc?) -> Doc?): Task<Void> = synchronized(this) {
        val old = docs[path]?.let(::copy)
        val new = try {
            change(docs[path]?.let(::copy))
        } catch (e: FirebaseFirestoreException) {
            return Tasks.forException(e)
        }
        if (new == null) docs.remove(path) else docs[path] = new
        if (old != new) watches.filter { it.concerns(path, old, new) }.forEach { it.fire() }
        Tasks.forResult<Void>(null)
    }

    /** Attaches [listener]: it gets [take]'s result now and after each change [concerns] accepts. */
    internal fun <T> watch(
        concerns: (path: String, old: Doc?, new: Doc?) -> Boolean,
        take: () -> T,
        listener: EventListener<T>
    ): ListenerRegistration = Watch(concerns, take, listener).also { watches += it; it.fire() }

    private inner class Watch<T>(
        val concerns: (String, Doc?, Doc?) -> Boolean,
        val take: () -> T,
        val listener: EventListener<T>
    ) : ListenerRegistration {
        @Volatile
        private var active = true

        fun fire() {
            val value = take()
            // The error argument is always null in this stub, while the SDK can deliver a
            // FirebaseFirestoreException to a listener, such as PERMISSION_DENIED when security
            // rules refuse the read.
            main.post { if (active) listener.onEvent(value, null) }
        }

        override fun remove() {
            active = false
            watches -= this
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        /**
         * Needs no FirebaseApp set-up, unlike the SDK, whose getInstance throws
         * IllegalStateException when the default FirebaseApp has not been initialized in the
         * process.
         */
        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        @Suppress("UNCHECKED_CAST")
        private fun copy(doc: Doc): Doc = norm(doc) as Doc
    }
}

/** Documents matching every filter among the direct children of the collection at [path]. */
open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Doc) -> Boolean>
) {
    fun whereArrayContains(field: String, value: Any): Query =
        where { (it.at(field) as? List<*>)?.contains(norm(value)) == true }

    /**
     * Whole numbers are stored as Long and floats as Double, and the two are never equal here, so
     * whereEqualTo with 1 misses a stored 1.0, while Firestore compares numbers by value and
     * matches it.
     */
    fun whereEqualTo(field: String, value: Any?): Query = where { it.at(field) == norm(value) }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.run(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = db.watch(
        { p, old, new -> p.substringBeforeLast('/') == path && (matches(old) || matches(new)) },
        { db.run(this) }, listener
    )

    internal fun matches(doc: Doc?) = doc != null && filters.all { it(doc) }

    private fun where(test: (Doc) -> Boolean) = Query(db, path, filters + test)
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) :
    Query(db, path, emptyList()) {
    fun document(id: String): DocumentReference = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun collection(id: String): CollectionReference = CollectionReference(db, "$path/$id")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.snapshot(path))

    /** Writes [data] as the whole document, or with [SetOptions.merge] into the existing one. */
    fun set(data: Map<String, Any?>, options: SetOptions? = null): Task<Void> = db.write(path) { doc ->
        (doc?.takeIf { options?.merge == true } ?: LinkedHashMap()).also { mergeInto(it, data) }
    }

    /** Sets fields by dotted path ("policies.a.b" creates the nested maps); fails on a missing document. */
    fun update(fields: Map<String, Any?>): Task<Void> = db.write(path) { doc ->
        doc ?: throw FirebaseFirestoreException(
            "No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND
        )
        fields.forEach { (field, value) -> putPath(doc, field, value) }
        doc
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(mapOf(field to value) + moreFieldsAndValues.toList().chunked(2).associate { it[0] as String to it[1] })

    fun delete(): Task<Void> = db.write(path) { null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ p, _, _ -> p == path }, { db.snapshot(path) }, listener)
}

/** A document as read; a missing document has no fields. */
class DocumentSnapshot internal constructor(val id: String, private val fields: Doc?) {
    fun exists(): Boolean = fields != null

    /** The value at a dotted field path, or null. */
    fun get(field: String): Any? = fields?.at(field)?.takeIf { it !== Missing }

    fun getString(field: String): String? = get(field) as String?

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        /** Only the given fields change (nested maps are merged); the rest of the document stays. */
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

/** Special values for set/update: array changes and field deletion. */
class FieldValue private constructor(private val op: Op, private val elements: List<Any?>) {
    private enum class Op { DELETE, UNION, REMOVE }

    internal val isDelete get() = op == Op.DELETE

    internal fun applyTo(target: Doc, key: String) {
        val current = target[key] as? List<*> ?: emptyList<Any?>()
        when (op) {
            // In a set without merge this simply drops the field, while the SDK rejects
            // FieldValue.delete() there with IllegalArgumentException and allows it only in update
            // or a merged set.
            Op.DELETE -> target.remove(key)
            Op.UNION -> target[key] = current + elements.filter { it !in current }.distinct()
            Op.REMOVE -> target[key] = current.filter { it !in elements }
        }
    }

    companion object {
        @JvmStatic
        fun delete(): FieldValue = FieldValue(Op.DELETE, emptyList())

        /** Adds each element not already in the array (a missing or non-array field becomes one). */
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = FieldValue(Op.UNION, elements.map(::norm))

        /** Removes every instance of each element (a missing or non-array field becomes []). */
        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue = FieldValue(Op.REMOVE, elements.map(::norm))
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only NOT_FOUND exists in this stub; the SDK's Code enum has many more, such as
     * PERMISSION_DENIED and ALREADY_EXISTS.
     */
    enum class Code { NOT_FOUND }
}

/** Marks a field path that leads nowhere (unlike a field holding null). */
private object Missing

private fun Map<String, Any?>.at(path: String): Any? =
    path.split('.').fold<String, Any?>(this) { m, p -> if (m is Map<*, *> && m.containsKey(p)) m[p] else Missing }

/** Deep copy as stored: maps and lists copied, whole numbers as Long, floats as Double. */
private fun norm(v: Any?): Any? = when (v) {
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k.toString()] = norm(x) } }
    is Collection<*> -> v.map(::norm)
    is Array<*> -> v.map(::norm)
    else -> v
}

/** Writes [data]'s fields into [target]; a map merges into a map already there. */
@Suppress("UNCHECKED_CAST")
private fun mergeInto(target: Doc, data: Map<*, *>) {
    for ((k, v) in data) {
        val current = target[k.toString()]
        if (v is Map<*, *> && current is MutableMap<*, *>) mergeInto(current as Doc, v)
        else put(target, k.toString(), v)
    }
}

private fun put(target: Doc, key: String, value: Any?) {
    when (value) {
        is FieldValue -> value.applyTo(target, key)
        is Map<*, *> -> target[key] = LinkedHashMap<String, Any?>().also { mergeInto(it, value) }
        else -> target[key] = norm(value)
    }
}

/** [put] at a dotted path, creating (or replacing non-map) parents; deleting under a missing parent does nothing. */
@Suppress("UNCHECKED_CAST")
private fun putPath(doc: Doc, path: String, value: Any?) {
    val parts = path.split('.')
    var m = doc
    for (p in parts.dropLast(1)) {
        val next = m[p] as? Doc
        if (next == null && value is FieldValue && value.isDelete) return
        m = next ?: LinkedHashMap<String, Any?>().also { m[p] = it }
    }
    put(m, parts.last(), value)
}

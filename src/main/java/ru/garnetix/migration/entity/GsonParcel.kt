package ru.garnetix.migration.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * Parcels an entity as its JSON, for classes whose properties live in the class body (a
 * subclass hierarchy such as Company and CompanyInfo), where @Parcelize cannot reach them.
 */
internal object GsonParcel {
    private val gson = Gson()

    fun write(value: Any, dest: Parcel) = dest.writeString(gson.toJson(value))

    fun <T> creator(type: Class<T>): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = gson.fromJson(source.readString(), type)

        @Suppress("UNCHECKED_CAST")
        override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(type, size) as Array<T?>
    }
}

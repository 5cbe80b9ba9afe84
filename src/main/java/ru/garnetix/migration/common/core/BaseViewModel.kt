package ru.garnetix.migration.common.core

import android.os.Bundle
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.migration.common.core.error.ApiError
import ru.garnetix.migration.data.Repository
import ru.garnetix.migration.data.RepositoryImpl
import java.io.IOException

/**
 * The base of the view models: the repository, the attached view and the requests, which run on
 * the io scheduler, answer on the main thread and end with the view model.
 */
abstract class BaseViewModel<V : BaseView> : ViewModel() {

    private var attached: V? = null
    private val disposables = CompositeDisposable()

    val view: V
        @JvmName("view") get() = attached!!

    fun getView(): V = view

    val repository: Repository
        @JvmName("repository") get() = RepositoryImpl.getInstance()

    fun getRepository(): Repository = repository

    val root: Root
        get() = Root

    @Suppress("UNCHECKED_CAST")
    fun attachView(view: BaseView) {
        attached = view as V
    }

    open fun init() {}

    open fun readArguments(arguments: Bundle?) {}

    fun <T> executeQuery(single: Single<T>, success: Consumer<T>, error: Consumer<Throwable>) {
        disposables.add(
            single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success, error)
        )
    }

    fun showProgressBar() = attached?.showProgressBar()

    fun hideProgressBar() = attached?.hideProgressBar()

    fun showProgressDialog() = attached?.showProgressDialog()

    fun hideProgressDialog() = attached?.hideProgressDialog()

    /** A failed action: the message is shown and the screen stays. */
    open fun onError(error: ApiError) {
        hideProgressBar()
        hideProgressDialog()
        Garnetix.showToast(error.message)
    }

    open fun onError(throwable: Throwable) = onError(getApiError(throwable))

    /** A failed load of the whole screen: the error view with retry takes its place. */
    open fun onGlobalError(error: ApiError) {
        hideProgressBar()
        hideProgressDialog()
        attached?.showErrorView(error)
    }

    open fun onGlobalError(throwable: Throwable) = onGlobalError(getApiError(throwable))

    /** A failed page: with nothing loaded yet it is a screen error, else a message. */
    open fun onPagingError(error: ApiError, isEmpty: Boolean) {
        if (isEmpty) onGlobalError(error) else onError(error)
    }

    open fun onPagingError(throwable: Throwable, isEmpty: Boolean) = onPagingError(getApiError(throwable), isEmpty)

    /** The server's error from an HTTP failure's body, or a network error. */
    fun getApiError(throwable: Throwable): ApiError = when (throwable) {
        is HttpException -> {
            val body = runCatching { throwable.response()?.errorBody()?.string() }.getOrNull()
            runCatching { Gson().fromJson(body, ErrorBody::class.java).error }.getOrNull()
                ?: ApiError(throwable.code().toString(), throwable.message())
        }
        is IOException -> ApiError(ApiError.NETWORK, Garnetix.getStr(R.string.error_network))
        else -> ApiError(null, throwable.message)
    }

    private class ErrorBody(val error: ApiError?)

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}

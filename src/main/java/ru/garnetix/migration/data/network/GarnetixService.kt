/*
 * Declares the HTTP endpoints of the app's backend for Retrofit, which generates the
 * implementation and resolves each relative path against the configured base URL. Each method
 * returns an RxJava Single, or an Observable for two of the calls, which performs the request when
 * subscribed and emits the parsed response type. Simple values travel as @Query, @Field or @Path
 * parameters. Request objects go through @QueryMap in GET calls and @FieldMap in form POST calls,
 * so those request types must be maps. Kotlin default arguments supply fixed values such as API
 * versions at the call site, so Retrofit always receives a concrete value.
 */
package ru.garnetix.migration.data.network

import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url
import ru.garnetix.migration.entity.Badges
import ru.garnetix.migration.entity.City
import ru.garnetix.migration.entity.Entry
import ru.garnetix.migration.entity.Message
import ru.garnetix.migration.entity.Review
import ru.garnetix.migration.entity.Worker
import ru.garnetix.migration.entity.company.CompanyInfo
import ru.garnetix.migration.entity.retrofit.request.CatalogRequest
import ru.garnetix.migration.entity.retrofit.request.CompaniesRequest
import ru.garnetix.migration.entity.retrofit.request.DatesRequest
import ru.garnetix.migration.entity.retrofit.request.DialogCreateRequest
import ru.garnetix.migration.entity.retrofit.request.DialogRequest
import ru.garnetix.migration.entity.retrofit.request.DialogsRequest
import ru.garnetix.migration.entity.retrofit.request.ExamplesRequest
import ru.garnetix.migration.entity.retrofit.request.FavoriteExampleRequest
import ru.garnetix.migration.entity.retrofit.request.GroupConfirmRequest
import ru.garnetix.migration.entity.retrofit.request.GroupServicesRequest
import ru.garnetix.migration.entity.retrofit.request.HistoryVersionsRequest
import ru.garnetix.migration.entity.retrofit.request.HomeRequest
import ru.garnetix.migration.entity.retrofit.request.MessagesRequest
import ru.garnetix.migration.entity.retrofit.request.MoveAppointmentRequest
import ru.garnetix.migration.entity.retrofit.request.MultiReservationRequest
import ru.garnetix.migration.entity.retrofit.request.OperationsRequest
import ru.garnetix.migration.entity.retrofit.request.PlaceListRequest
import ru.garnetix.migration.entity.retrofit.request.PointsRequest
import ru.garnetix.migration.entity.retrofit.request.ReadMessagesRequest
import ru.garnetix.migration.entity.retrofit.request.ReservationCancelRequest
import ru.garnetix.migration.entity.retrofit.request.ReservationConfirmRequest
import ru.garnetix.migration.entity.retrofit.request.ReservationEditRequest
import ru.garnetix.migration.entity.retrofit.request.ReviewsRequest
import ru.garnetix.migration.entity.retrofit.request.SaveUserRequest
import ru.garnetix.migration.entity.retrofit.request.SearchCityRequest
import ru.garnetix.migration.entity.retrofit.request.SendMessageRequest
import ru.garnetix.migration.entity.retrofit.request.ServiceBookingsRequest
import ru.garnetix.migration.entity.retrofit.request.ServiceDescriptionRequest
import ru.garnetix.migration.entity.retrofit.request.ServiceInfoRequest
import ru.garnetix.migration.entity.retrofit.request.SimpleDatesRequest
import ru.garnetix.migration.entity.retrofit.request.UrlPaymentRequest
import ru.garnetix.migration.entity.retrofit.response.AppointmentsResponse
import ru.garnetix.migration.entity.retrofit.response.BaseResponse
import ru.garnetix.migration.entity.retrofit.response.BookingsResponse
import ru.garnetix.migration.entity.retrofit.response.CertificateResultPaymentResponse
import ru.garnetix.migration.entity.retrofit.response.CityResponse
import ru.garnetix.migration.entity.retrofit.response.CatalogResponse
import ru.garnetix.migration.entity.retrofit.response.CompaniesResponse
import ru.garnetix.migration.entity.retrofit.response.ConfirmBookingResponse
import ru.garnetix.migration.entity.retrofit.response.DatesResponse
import ru.garnetix.migration.entity.retrofit.response.DealResponse
import ru.garnetix.migration.entity.retrofit.response.DealsResponse
import ru.garnetix.migration.entity.retrofit.response.DialogCreateResponse
import ru.garnetix.migration.entity.retrofit.response.DialogsResponse
import ru.garnetix.migration.entity.retrofit.response.ErrorResponse
import ru.garnetix.migration.entity.retrofit.response.ExamplesResponse
import ru.garnetix.migration.entity.retrofit.response.FavoriteResponse
import ru.garnetix.migration.entity.retrofit.response.FileResponse
import ru.garnetix.migration.entity.retrofit.response.GetCertificatePaymentResponse
import ru.garnetix.migration.entity.retrofit.response.GetCertificateResponse
import ru.garnetix.migration.entity.retrofit.response.GetCertificatesResponse
import ru.garnetix.migration.entity.retrofit.response.GetCertificatesTemplatesResponse
import ru.garnetix.migration.entity.retrofit.response.GroupServiceResponse
import ru.garnetix.migration.entity.retrofit.response.GroupServicesResponse
import ru.garnetix.migration.entity.retrofit.response.HistoryVersionsResponse
import ru.garnetix.migration.entity.retrofit.response.HomeResponse
import ru.garnetix.migration.entity.retrofit.response.LoginTypesResponse
import ru.garnetix.migration.entity.retrofit.response.MessagesBadgeResponse
import ru.garnetix.migration.entity.retrofit.response.MessagesResponse
import ru.garnetix.migration.entity.retrofit.response.MobileCodeResponse
import ru.garnetix.migration.entity.retrofit.response.NotificationResponse
import ru.garnetix.migration.entity.retrofit.response.OperationResponse
import ru.garnetix.migration.entity.retrofit.response.PlaceListResponse
import ru.garnetix.migration.entity.retrofit.response.PointsResponse
import ru.garnetix.migration.entity.retrofit.response.ReservationResponse
import ru.garnetix.migration.entity.retrofit.response.ReviewsResponse
import ru.garnetix.migration.entity.retrofit.response.ServiceDescriptionResponse
import ru.garnetix.migration.entity.retrofit.response.ServiceInfoResponse
import ru.garnetix.migration.entity.retrofit.response.ServicesResponse
import ru.garnetix.migration.entity.retrofit.response.SuccessResponse
import ru.garnetix.migration.entity.retrofit.response.UserBalanceResponse
import ru.garnetix.migration.entity.retrofit.response.UserBonusesResponse
import ru.garnetix.migration.entity.retrofit.response.UserDiscountResponse
import ru.garnetix.migration.entity.retrofit.response.UserInfoResponse
import ru.garnetix.migration.entity.retrofit.response.UserResponse

interface GarnetixService {

    @GET("user/info/")
    fun loadUserInfo(): Single<UserInfoResponse>

    /**
     * This is one of the two calls typed as Observable. With Retrofit's RxJava adapter it still
     * emits one response and then completes, just like the Single calls.
     */
    @GET("country/list/")
    fun loadMobileCodes(): Observable<MobileCodeResponse>

    @Multipart
    @POST
    fun apiLoadFile(@Url url: String, @Part file: MultipartBody.Part): Single<FileResponse>

    /**
     * The id here is a Long, as in apiHideEntry, apiGetRules and apiLoadAppointment, while most
     * other ids in this interface are Int.
     */
    @GET("booking/remove/")
    fun apiCancelAppointment(
        @Query("id") id: Long
    ): Single<ErrorResponse>

    /**
     * Uses the same path as apiClearArchive, and neither method takes parameters, so both send
     * identical requests.
     */
    @GET("record/hide_all")
    fun apiHideAllEntries(): Single<SuccessResponse>

    @GET("booking/hide")
    fun apiHideEntry(
        @Query("id") id: Long
    ): Single<SuccessResponse>

    /**
     * Paired with doAppInForegroundApiCall. Neither call takes parameters, so only the path tells
     * the two apart.
     */
    @GET("app/background/")
    fun doAppInBackgroundApiCall(): Single<ErrorResponse>

    @GET("app/active/")
    fun doAppInForegroundApiCall(): Single<ErrorResponse>

    @GET("shares/view/{id}")
    fun apiLoadDeal(
        @Path("id") id: Int
    ): Single<DealResponse>

    @GET("user/balance/")
    fun loadUserBalance(): Single<UserBalanceResponse>

    @GET("user/bonuses/")
    fun loadUserBonuses(): Single<UserBonusesResponse>

    @GET("user/discount/")
    fun loadUserDiscounts(): Single<UserDiscountResponse>

    /**
     * Pages by limit and offset, so with a limit of 20 the second page uses offset 20. The city id
     * is sent with every page.
     */
    @GET("shares/list/")
    fun apiLoadDeals(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("city") city: Int
    ): Single<DealsResponse>

    /**
     * loadBalance and loadBonuses share OperationsRequest and OperationResponse and differ only in
     * their path.
     */
    @GET("user/balance_operations/")
    fun loadBalance(@QueryMap request: OperationsRequest): Single<OperationResponse>

    @GET("user/bonus_operations/")
    fun loadBonuses(@QueryMap request: OperationsRequest): Single<OperationResponse>

    /**
     * Kotlin supplies past = 0 and v = 3 when the caller leaves them out, so both query keys are
     * always present in the URL.
     */
    @GET("user/bookings/")
    fun apiLoadAppointments(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("past") past: Int = 0,
        @Query("v") version: Int = 3
    ): Single<AppointmentsResponse>

    /**
     * This is a form POST, so the request map becomes the body rather than the query string.
     */
    @FormUrlEncoded
    @POST("catalog/map")
    fun apiLoadPoints(@FieldMap request: PointsRequest): Single<PointsResponse>

    /**
     * share and master default to 0 and are still sent as 0, because non-null Int query values are
     * never left out.
     */
    @GET("company/services/{id}/")
    fun apiLoadServices(
        @Path("id") id: Int,
        @Query("share") discountId: Int = 0,
        @Query("master") workerId: Int = 0
    ): Single<ServicesResponse>

    @GET("city/change/{id}/")
    fun apiCityChange(
        @Path("id") cityId: Int
    ): Single<CityResponse>

    /**
     * The same MultiReservationRequest is given twice, so each of its entries is sent both in the
     * form body and in the query string.
     */
    @FormUrlEncoded
    @POST("record/reservation")
    fun apiReservationAppointment(
        @FieldMap pRequest: MultiReservationRequest,
        @QueryMap qRequest: MultiReservationRequest
    ): Single<ReservationResponse>

    /**
     * app defaults to a fixed identifier string, which goes into the form body together with the
     * city id.
     */
    @POST("certificate/catalog/")
    @FormUrlEncoded
    fun getCertificates(
        @Field("city_id") cityId: Int,
        @Field("app") app: String = "garnetix.promnem"
    ): Single<GetCertificatesResponse>

    @GET("certificate/template/")
    fun getCertificateTemplate(
        @Query("company") companyId: Int,
        @Query("template_id") templateId: Int
    ): Single<GetCertificateResponse>

    /**
     * Typed as Observable like loadMobileCodes. The certificate id is sent as a String, unlike the
     * Int ids of the other certificate calls.
     */
    @GET("certificate/check/")
    fun getResultPaymentCertificate(
        @Query("certificate") certificateId: String
    ): Observable<CertificateResultPaymentResponse>

    /**
     * encoded = true tells Retrofit that the map's keys and values are already URL-encoded, so
     * they are inserted unchanged. A raw space or & in a value would therefore not be escaped.
     */
    @GET("certificate/prepare/")
    fun getUrlPayment(
        @QueryMap(encoded = true) request: UrlPaymentRequest
    ): Single<GetCertificatePaymentResponse>

    @GET("certificate/templates/")
    fun getCertificateTemplates(
        @Query("company") companyId: Int
    ): Single<GetCertificatesTemplatesResponse>

    @FormUrlEncoded
    @POST("catalog/by_id")
    fun apiLoadCompaniesById(@FieldMap request: CompaniesRequest): Single<CompaniesResponse>

    @FormUrlEncoded
    @POST("catalog/list")
    fun apiLoadCatalog(@FieldMap request: CatalogRequest): Single<CatalogResponse>

    /**
     * The company id goes into the query string while the booking data goes into the form body, so
     * one call fills both parts of the request.
     */
    @FormUrlEncoded
    @POST("groupbooking/confirm/")
    fun confirmGroupBooking(
        @Query("company") companyId: Int,
        @FieldMap request: GroupConfirmRequest
    ): Single<ConfirmBookingResponse>

    /**
     * Uses the same split as confirmGroupBooking, with the company in the query string and the
     * edit fields in the form body.
     */
    @FormUrlEncoded
    @POST("record/edit")
    fun apiReservationEdit(
        @Query("company") company: Int,
        @FieldMap request: ReservationEditRequest
    ): Single<ReservationResponse>

    /**
     * Shares ReservationResponse with apiReservationAppointment, apiReservationEdit and
     * apiReservationConfirm, so one response type covers all four calls.
     */
    @GET("records/rules")
    fun apiGetRules(@Query("id") id: Long): Single<ReservationResponse>

    /**
     * Of the four group booking calls, only getGroupServiceItem takes separate query values. The
     * others pass a request map.
     */
    @GET("groupbooking/booking_list/")
    fun getGroupBookingList(@QueryMap request: ServiceBookingsRequest): Single<BookingsResponse>

    @GET("groupbooking/service_item/")
    fun getGroupServiceItem(
        @Query("company") companyId: Int,
        @Query("service") serviceId: Int
    ): Single<GroupServiceResponse>

    @GET("groupbooking/service_list/")
    fun getGroupServiceList(@QueryMap request: GroupServicesRequest): Single<GroupServicesResponse>

    @GET("groupbooking/place_list/")
    fun getPlaceList(@QueryMap request: PlaceListRequest): Single<PlaceListResponse>

    @GET("app/changelog/")
    fun getHistoryVersions(@QueryMap request: HistoryVersionsRequest): Single<HistoryVersionsResponse>

    /**
     * All four values are non-null Strings, so every query key is always sent.
     */
    @GET("auth/types/")
    fun getLoginTypes(
        @Query("country") country: String,
        @Query("source") source: String,
        @Query("version") version: String,
        @Query("app") app: String
    ): Single<LoginTypesResponse>

    // Requests are flat maps: GET calls send them as the query, POST calls as the form body.

    @FormUrlEncoded
    @POST("auth/social/")
    fun addSocialTokenApiCall(
        @Field("network") network: String,
        @Field("token") token: String,
        @Field("v") version: String,
        @Field("uuid") uuid: String? = null,
        @Field("source") source: String? = null,
        @Field("platform") platform: String? = null
    ): Single<UserResponse>

    /**
     * A null token makes Retrofit leave the token query parameter out entirely instead of sending
     * an empty value.
     */
    @GET("auth/logout/")
    fun apiLogout(@Query("token") token: String?): Single<ErrorResponse>

    /**
     * Returns UserResponse, just as the phone, bind and social sign-in calls do.
     */
    @FormUrlEncoded
    @POST("user/save/")
    fun apiUserSave(@FieldMap request: SaveUserRequest): Single<UserResponse>

    /**
     * The result comes wrapped in the generic BaseResponse, which here holds a list of cities.
     */
    @GET("city/search/")
    fun apiSearchCity(@QueryMap request: SearchCityRequest): Single<BaseResponse<ArrayList<City>>>

    @GET("home/")
    fun apiLoadHome(@QueryMap request: HomeRequest): Single<HomeResponse>

    /**
     * The company id fills {id} in the path. The workers, reviews and services calls use the same
     * pattern with different paths.
     */
    @GET("company/info/{id}/")
    fun apiLoadCompany(@Path("id") id: Int): Single<BaseResponse<CompanyInfo>>

    @GET("company/workers/{id}/")
    fun apiLoadWorkers(@Path("id") companyId: Int): Single<BaseResponse<ArrayList<Worker>>>

    /**
     * Adding and removing a favorite are separate GET calls that take the same company query and
     * both answer with ErrorResponse.
     */
    @GET("company/favorite/add/")
    fun apiAddToFavorites(@Query("company") companyId: Int): Single<ErrorResponse>

    @GET("company/favorite/remove/")
    fun apiRemoveFromFavorites(@Query("company") companyId: Int): Single<ErrorResponse>

    /**
     * Combines a path id with a query map, so the company goes into the path while the entries of
     * ReviewsRequest go into the query string.
     */
    @GET("company/reviews/{id}/")
    fun apiLoadReviews(@Path("id") companyId: Int, @QueryMap request: ReviewsRequest): Single<ReviewsResponse>

    /**
     * Removes a review by an Int id, the same type as the review field sent by apiComplaint.
     */
    @GET("review/remove/")
    fun apiRemoveReview(@Query("id") reviewId: Int): Single<ErrorResponse>

    // company: writing a review and complaining about a company or a review
    @FormUrlEncoded
    @POST("review/add/")
    fun apiAddReview(
        @Field("company") companyId: Int,
        @Field("rating") rating: Int,
        @Field("text") text: String
    ): Single<BaseResponse<Review>>

    /**
     * Sends the company, the review id and the text together as one form body.
     */
    @FormUrlEncoded
    @POST("complaint/add/")
    fun apiComplaint(
        @Field("company") companyId: Int,
        @Field("review") reviewId: Int,
        @Field("text") text: String
    ): Single<ErrorResponse>

    @GET("company/service/")
    fun apiLoadServiceDescription(@QueryMap request: ServiceDescriptionRequest): Single<ServiceDescriptionResponse>

    @GET("examples/list/")
    fun apiLoadExamples(@QueryMap request: ExamplesRequest): Single<ExamplesResponse>

    /**
     * The favorite action on an example is a GET that carries its arguments in a query map.
     */
    @GET("examples/favorite/")
    fun apiFavoriteExample(@QueryMap request: FavoriteExampleRequest): Single<ErrorResponse>

    /**
     * A form POST that returns ServiceInfoResponse. The record calls that follow use the same
     * pattern of a request map as the body.
     */
    @FormUrlEncoded
    @POST("record/service_info/")
    fun apiLoadServiceInfo(@FieldMap request: ServiceInfoRequest): Single<ServiceInfoResponse>

    /** The days with free time for a visit, as "yyyy-MM-dd" strings. */
    @FormUrlEncoded
    @POST("record/days/")
    fun apiGetDates(@FieldMap request: SimpleDatesRequest): Single<BaseResponse<ArrayList<String>>>

    /** The days on which the entries fit at one time, with their parts of the day. */
    @FormUrlEncoded
    @POST("record/dates/")
    fun apiGetDates(@FieldMap request: DatesRequest): Single<DatesResponse>

    @FormUrlEncoded
    @POST("record/cancel/")
    fun apiReservationCancel(@FieldMap request: ReservationCancelRequest): Single<ErrorResponse>

    @FormUrlEncoded
    @POST("record/confirm/")
    fun apiReservationConfirm(@FieldMap request: ReservationConfirmRequest): Single<ReservationResponse>

    /**
     * Answers with an Entry inside BaseResponse, the same wrapper that apiLoadAppointment returns.
     */
    @FormUrlEncoded
    @POST("booking/move/")
    fun apiMoveAppointment(@FieldMap request: MoveAppointmentRequest): Single<BaseResponse<Entry>>

    /** The free times of a day per worker (booking area). */
    @FormUrlEncoded
    @POST("record/times/")
    fun apiGetServiceTime(@FieldMap request: ru.garnetix.migration.entity.retrofit.request.ServiceTimeRequest): Single<ru.garnetix.migration.entity.retrofit.response.ServiceTimeResponse>

    @GET("booking/view/")
    fun apiLoadAppointment(@Query("id") id: Long): Single<BaseResponse<Entry>>

    /**
     * Has the same path and no parameters, like apiHideAllEntries, so both methods send identical
     * requests.
     */
    @GET("record/hide_all")
    fun apiClearArchive(): Single<SuccessResponse>

    @GET("badge/reset/")
    fun apiResetBadge(@Query("type") type: String): Single<ErrorResponse>

    /**
     * The type string is sent as a query value, and apiResetBadge takes the same kind of type
     * string.
     */
    @GET("dialog/badges/")
    fun apiLoadChatBadge(@Query("type") type: String): Single<MessagesBadgeResponse>

    /**
     * Sends the map's entries and a separate v value in the query string. apiDialogCreate passes v
     * the same way next to its form body.
     */
    @GET("dialog/list/")
    fun apiLoadDialogs(@QueryMap request: DialogsRequest, @Query("v") version: Int): Single<DialogsResponse>

    @GET("dialog/view/")
    fun apiLoadDialog(@QueryMap request: DialogRequest): Single<DialogCreateResponse>

    /**
     * The v query value sits alongside a form body, so the version travels in the URL while the
     * dialog fields travel in the body.
     */
    @FormUrlEncoded
    @POST("dialog/create/")
    fun apiDialogCreate(@FieldMap request: DialogCreateRequest, @Query("v") version: Int): Single<DialogCreateResponse>

    @GET("dialog/messages/")
    fun apiLoadMessages(@QueryMap request: MessagesRequest): Single<MessagesResponse>

    /**
     * Fetches one message by id and returns the same BaseResponse<Message> wrapper as
     * apiSendMessage.
     */
    @GET("dialog/message/")
    fun apiGetMessage(@Query("id") messageId: Int): Single<BaseResponse<Message>>

    @FormUrlEncoded
    @POST("dialog/send/")
    fun apiSendMessage(@FieldMap request: SendMessageRequest): Single<BaseResponse<Message>>

    @FormUrlEncoded
    @POST("dialog/read/")
    fun apiReadMessages(@FieldMap request: ReadMessagesRequest): Single<ErrorResponse>

    /**
     * Both the message id and the Int type go into the query string.
     */
    @GET("dialog/message/remove/")
    fun apiRemoveMessage(@Query("id") messageId: Int, @Query("type") type: Int): Single<ErrorResponse>

    @GET("dialog/favorite/")
    fun apiFavorite(@Query("dialog") dialogId: Int): Single<FavoriteResponse>

    @GET("dialog/notification/")
    fun apiSetupDialogNotification(@Query("dialog") dialogId: Int): Single<NotificationResponse>

    /**
     * Leaving a dialog needs both the dialog id and the company id as query values.
     */
    @GET("dialog/leave/")
    fun apiExitDialog(@Query("dialog") dialogId: Int, @Query("company") companyId: Int): Single<ErrorResponse>

    @GET("user/badges/")
    fun apiLoadBadges(): Single<BaseResponse<Badges>>

    /**
     * Token and platform are non-null form fields, so both are always sent, unlike the nullable
     * fields of addSocialTokenApiCall.
     */
    @FormUrlEncoded
    @POST("user/device_token/")
    fun apiSendDeviceToken(@Field("token") token: String, @Field("platform") platform: String): Single<SuccessResponse>

    // sign-in: the phone sign-in, and the phone step that binds a phone to the social
    // account a code stands for
    @FormUrlEncoded
    @POST("auth/phone/")
    fun apiPhoneLogin(@Field("phone") phone: String, @Field("country") country: String?): Single<UserResponse>

    /**
     * Sends the code together with the phone number in the form body and answers with
     * UserResponse, like apiPhoneLogin.
     */
    @FormUrlEncoded
    @POST("auth/phone/bind/")
    fun apiBindPhone(@Field("code") code: String, @Field("phone") phone: String): Single<UserResponse>

    // more: the deletion of the user's account
    @POST("user/delete/")
    fun apiDeleteAccount(): Single<ErrorResponse>
}

package ru.garnetix.migration.data

import ru.garnetix.migration.data.network.GarnetixService
import ru.garnetix.migration.data.network.RetrofitManager

/** The server's calls of the repository, made through the current Retrofit clients. */
abstract class RepositoryBase : GarnetixService by RetrofitManager.service

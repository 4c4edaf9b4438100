package com.chartboost.heliumsdk.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** The facts about one service that its detail sections show. */
class ServiceDetails(
    val services: List<String>?,
    val categories: CategoryList?,
    val processingCompany: ProcessingCompany?,
    val purposeDescription: String,
    val features: List<String>?,
    val vendors: List<String>?
)

class CategoryList(val entries: List<CategoryEntry>)

class CategoryEntry(val name: String, val description: String, val decision: Boolean)

class ProcessingCompany(val name: String?, val address: String?)

/** The labels of the detail sections ([DetailLabels]) and of the decisions ([DecisionLabels]). */
class ServiceLabels(val detailLabels: DetailLabels, val commonLabels: DecisionLabels)

class DetailLabels(
    val servicesTitle: String,
    val categoryLabels: SectionLabels,
    val processingTitle: String,
    val purposeTitle: String,
    val featureLabels: SectionLabels,
    val vendorLabels: SectionLabels
)

class SectionLabels(val title: String, val description: String? = null)

class DecisionLabels(val decision: String, val decisionId: String)

/** A titled section with an optional text, list of entries and link (a kind 26 [MultiTypeHolder]). */
class DetailSection(
    val name: String,
    val description: String? = null,
    val elements: List<String>? = null,
    val link: MultiTypeHolder? = null
)

class CategorySection(val name: String, val items: List<CategoryItem>, val decision: String, val decisionId: String)

class CategoryItem(val name: String, val description: String, val decision: Boolean)

class ContentSection(val title: String, val content: Any)

class StorageInfoContent(val link: StorageLink?, val description: String)

class StorageLink(val label: String, val url: String)

/** Kind 0: opens the link's URL through [holder]. */
class LinkAction(@JvmField val kind: Int, private val holder: MultiTypeHolder, private val link: StorageLink) :
    () -> Any? {
    override fun invoke(): Any? = holder.createUrlAction(link.url).invoke()
}

/** Kind 29: opens [url] in a viewer, through the Context that [holder] holds (a `MultiTypeHolder(context)`). */
class UrlAction(@JvmField val kind: Int, private val holder: MultiTypeHolder, private val url: String) : () -> Any? {
    override fun invoke(): Any? {
        val context = holder.secondary as Context
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        return Unit
    }
}

package com.torvotor.ujkhataapp.data.model

/** Low/medium/high risk classification. */
enum class RiskLevel { LOW, MEDIUM, HIGH }

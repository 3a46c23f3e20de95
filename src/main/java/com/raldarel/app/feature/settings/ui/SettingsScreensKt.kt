package com.raldarel.app.feature.settings.ui

package com.ixraro.crmmobileapp.callassistant

/*
 * A function object that pops the given NavController's back stack when it is invoked.
 */
package com.example.onebook.ui.screens

import androidx.navigation.NavController

/**
 * 返回上一页操作，封装 navController.popBackStack()
 *
 * @property navController 导航控制器，用于页面跳转
 */
internal class PopBackStackAction(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        // The Boolean result, which tells whether anything was popped, is ignored.
        navController.popBackStack()
    }
}

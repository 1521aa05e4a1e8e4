// Stand-in for an old aedres panel script, removed by the install.

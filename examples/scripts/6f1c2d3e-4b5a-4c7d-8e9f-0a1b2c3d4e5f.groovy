driver.get(page)
fields.set('title', driver.title)
println "title: ${driver.title}"

package com.nornetec.hasapiko.storagetest.database.utils;

/**
 * One recipe row of the SQLite test, with the fields of a line of recipeitems-latest.json.
 */
public class Recipe {
	private String _id;
	private String name;
	private String ingredients;
	private String url;
	private String cookTime;
	private String source;
	private String recipeYield;
	private String datePublished;
	private String prepTime;
	private String description;

	public String get_id() { return _id; }
	public void set_id(String _id) { this._id = _id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIngredients() { return ingredients; }
	public void setIngredients(String ingredients) { this.ingredients = ingredients; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getCookTime() { return cookTime; }
	public void setCookTime(String cookTime) { this.cookTime = cookTime; }
	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }
	public String getRecipeYield() { return recipeYield; }
	public void setRecipeYield(String recipeYield) { this.recipeYield = recipeYield; }
	public String getDatePublished() { return datePublished; }
	public void setDatePublished(String datePublished) { this.datePublished = datePublished; }
	public String getPrepTime() { return prepTime; }
	public void setPrepTime(String prepTime) { this.prepTime = prepTime; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
